package tv.evvodex.app;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * kind 0 requires arg to be an AtomicLong, and every other kind requires a String. A mismatch
 * throws ClassCastException when run executes.
 */
public final class DiagTask implements Runnable {
    public final int kind;
    public final Serializable arg;

    public DiagTask(int kind, Serializable arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Diag.startWatchdog((AtomicLong) this.arg);
                return;
            default:
                Dvr.INSTANCE.onWriteFailed((String) this.arg);
                return;
        }
    }
}
