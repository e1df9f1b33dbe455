package d.i.b.b;

import android.content.Context;

/**
 * Stand-in for the browser engine's start (d.i.b.b.d_2): android.webkit loads no engine, so the
 * callback hears at once that the core (a()) and the view (a(true)) are ready.
 */
public class d_2 {
    public interface a_2 {
        void a();

        void a(boolean success);
    }

    public static void a(Context context, a_2 callback) {
        callback.a();
        callback.a(true);
    }
}
