// Stand-in for the S3 transfer observer: events of the download are posted to the main thread
// and held until a listener is attached, then handed to it in order.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TransferObserver {

    private interface Event {
        void to(TransferListener listener);
    }

    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Touched on the main thread only.
    private final List<Event> pending = new ArrayList<>();
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
        main.post(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    void state(final TransferState state) {
        report(new Event() {
            @Override
            public void to(TransferListener l) {
                l.onStateChanged(id, state);
            }
        });
    }

    void progress(final long current, final long total) {
        report(new Event() {
            @Override
            public void to(TransferListener l) {
                l.onProgressChanged(id, current, total);
            }
        });
    }

    void fail(final Exception e) {
        state(TransferState.FAILED);
        report(new Event() {
            @Override
            public void to(TransferListener l) {
                l.onError(id, e);
            }
        });
    }

    private void report(final Event event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                pending.add(event);
                flush();
            }
        });
    }

    private void flush() {
        if (listener == null) {
            return;
        }
        while (!pending.isEmpty()) {
            pending.remove(0).to(listener);
        }
    }
}
