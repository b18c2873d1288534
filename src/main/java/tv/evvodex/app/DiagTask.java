package tv.evvodex.app;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * kind 0 requires self to be an AtomicLong, and every other kind requires a String. A mismatch
 * throws ClassCastException when run executes.
 */
public final class DiagTask implements Runnable {
    public final int kind;
    public final Serializable self;

    public DiagTask(int i, Serializable serializable) {
        this.kind = i;
        this.self = serializable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Diag.startWatchdog((AtomicLong) this.self);
                return;
            default:
                Dvr.INSTANCE.onWriteFailed((String) this.self);
                return;
        }
    }
}
