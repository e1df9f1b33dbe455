package d.i.b.b;

/**
 * Stand-in for the browser engine's page client (d.i.b.b.s): d(view, url) is asked before a link
 * loads and answers true when it has taken the link itself.
 */
public class s {
    public boolean d(q view, String url) {
        return false;
    }
}
