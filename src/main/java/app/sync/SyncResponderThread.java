package app.sync;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public final class SyncResponderThread extends Thread {
    public e6.b_2 context;
    public int port;

    @Override
    public final void run() {
        Log.v("XFA:SyncResponder", "run: started");
        try {
            final e6.b_2 shadow = e6.b_2.c(this.context);
            try {
                final e6.f_2 poller = new e6.f_2(shadow.c);
                // The loop treats index 0 as the control socket and index 1 as the responder, so
                // the registration order below must match.
                final e6.g control = shadow.b(0);
                control.b("inproc://pubctl");
                final e6.g responder = shadow.b(4);
                responder.d.o0(("tcp://*:" + this.port));
                responder.c();
                poller.e(control);
                poller.e(responder);

                // Start listening
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        poller.b();
                        if (poller.c(0)) {
                            break;
                        }
                        if (poller.c(1)) {
                            // The request is read and not used; every request is answered with the
                            // current elapsed realtime.
                            responder.e();
                            // Reply with the elapsed realtime in milliseconds
                            responder.o(("" + SystemClock.elapsedRealtime()).getBytes(), 0);
                        }
                    } catch (e6.i_2 ex) {
                        final HashMap errors = e6.d.f;
                        // Only this code ends the loop; any other error is logged and polling
                        // continues.
                        if (ex.c == 156384765) {
                            break;
                        }
                        Log.e("XFA:SyncResponder",
                                "Error processing message: " + ex.getMessage());
                    }
                }
            } catch (Throwable t) {
                // The context is closed on both paths, and a close failure is attached to the
                // original as suppressed. Errors rethrown here are not caught below and end the
                // thread.
                try {
                    shadow.close();
                } catch (Throwable t2) {
                    t.addSuppressed(t2);
                }

                throw t;
            }

            shadow.close();
        } catch (Exception ex) {
            Log.e("XFA:SyncResponder", "Publisher Sync REQ: " + ex.getClass() + "/" + ex.getMessage());
        }
    }
}
