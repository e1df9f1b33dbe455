package d.b.a.c;

/**
 * Stand-in for the multi-picture picker's picked picture (d.b.a.c.b_2): c is its file path.
 */
public class b_2 {
    public String c;
}
