/*
 * Holds an armed flag in Compose MutableState, so composables that read it recompose when it
 * changes, plus a plain lastOk timestamp. armed starts as the negation of Env.INSTANCE.getTv().
 */
package tv.evvodex.app;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import android.os.SystemClock;

public final class OkArm {
    public static final int $stable = 8;

    private final MutableState<Boolean> armed$delegate = SnapshotStateKt.mutableStateOf(!Env.INSTANCE.getTv(), SnapshotStateKt.structuralEqualityPolicy());

    private long lastOk;

    public final boolean getArmed() {
        return this.armed$delegate.getValue();
    }

    public final void setArmed(boolean armed) {
        this.armed$delegate.setValue(armed);
    }

    public final long getLastOk() {
        return this.lastOk;
    }

    public final void setLastOk(long lastOk) {
        this.lastOk = lastOk;
    }

    /** Arms the guard: from now on OK acts. */
    public final void arm() {
        setArmed(true);
    }

    public OkArm() {
        // lastOk starts 250 ms ahead of the current SystemClock uptime, so it compares against
        // other uptime readings rather than wall-clock time.
        this.lastOk = SystemClock.uptimeMillis() + 250;
    }
}
