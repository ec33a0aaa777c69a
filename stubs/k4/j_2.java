/*
 * Stand-in for a library internal: a client whose request d runs on the executor t while w is set.
 * A request that has not finished is tried again up to j times (A counts the tries), then its
 * result goes to the callback K with L and M, and the client shuts down (x set). Its handler
 * thread N, with handler c, quits once no work is pending (z, counted under E).
 */
package k4;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;

public class j_2 {
    public ExecutorService t;
    public String d;
    public int j;
    public int A;
    public Callback K;
    public Object L;
    public Object M;
    public boolean x;
    public boolean w;
    public final Object E = new Object();
    public int z;
    public HandlerThread N;
    public Handler c;

    /** Whether the request is still in progress. */
    public boolean L() {
        return w;
    }

    /** Hands the result, with first and second, to the callback. */
    public void O(final Callback callback, final int result, final Object first, final Object second) {
        callback.a(result, first, second);
    }

    /** Called once the client has shut down; this stand-in has nothing more to release. */
    public void M() {
    }

    /** Called before the handler thread quits; this stand-in has nothing to release. */
    public void y() {
    }

    /** Receives a request's result. */
    public interface Callback {
        void a(int result, Object first, Object second);
    }
}
