package app.sync;

import android.os.SystemClock;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

public final class SyncResponderThread extends Thread {
    public ZContext context;
    public int port;

    @Override
    public final void run() {
        Log.v("XFA:SyncResponder", "run: started");
        try {
            // port and context must be set before start; a bind failure lands in the outer catch
            // and is logged.
            final ZContext shadow = ZContext.shadow(this.context);
            try {
                final ZMQ.Poller poller = shadow.createPoller(2);
                final ZMQ.Socket control = shadow.createSocket(SocketType.PAIR);
                control.connect("inproc://pubctl");
                final ZMQ.Socket responder = shadow.createSocket(SocketType.REP);
                responder.bind("tcp://*:" + this.port);
                poller.register(control, ZMQ.Poller.POLLIN);
                poller.register(responder, ZMQ.Poller.POLLIN);

                // Start listening
                while (true) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        poller.poll();
                        if (poller.pollin(0)) {
                            break;
                        }
                        if (poller.pollin(1)) {
                            // A REP socket must receive before it may send; the request text
                            // itself is ignored.
                            responder.recvStr();
                            // Reply with the elapsed realtime in milliseconds
                            responder.send(("" + SystemClock.elapsedRealtime()).getBytes(), 0);
                        }
                    } catch (ZMQException ex) {
                        // Any other ZMQ error is logged and the loop goes on.
                        if (ex.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                            break;
                        }
                        Log.e("XFA:SyncResponder",
                                "Error processing message: " + ex.getMessage());
                    }
                }
            } catch (Throwable t) {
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
