package tv.evvodex.app;

import F.Z_2;
import F.h0_2;
import F.u_2;

import android.os.SystemClock;

public final class OkArm {
    public static final int $stable = 8;

    /**
     * armed starts as the opposite of Env.INSTANCE.getTv().
     */
    private final h0_2 armed$delegate = u_2.M(!Env.INSTANCE.getTv(), Z_2.y);

    private long lastOk;

    public final boolean getArmed() {
        return ((Boolean)this.armed$delegate.getValue()).booleanValue();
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

    public OkArm() {
        // lastOk starts 250 ms after construction on the uptimeMillis clock, which does not go
        // backwards.
        this.lastOk = SystemClock.uptimeMillis() + (long)250;
    }
}
