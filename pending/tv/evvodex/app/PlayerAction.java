/*
 * Runnable that defers one call chosen by kind. Kinds 0 to 3 cast self to PlayReq and call a
 * Player static method with arg. Any other kind treats self as an s_2 and sends event 1010 with
 * arg through the y_2 reached from it.
 */
package tv.evvodex.app;

import S2.s_2;

import m1.v_2;

import r1.z_2;

import s1.a_2;
import s1.y_2;

public final class PlayerAction implements Runnable {
    public final int kind;
    public final Object self;
    public final long arg;

    public PlayerAction(int kind, long arg, Object obj) {
        this.kind = kind;
        this.self = obj;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        long arg = this.arg;
        Object obj = this.self;
        switch (kind) {
            case 0:
                // self must match kind, a PlayReq for 0 to 3 and an s_2 otherwise, or the cast
                // throws ClassCastException when run executes.
                Player.runRestartLoad((PlayReq) obj, arg);
                return;
            case 1:
                Player.runNext((PlayReq) obj, arg);
                return;
            case 2:
                Player.runStart((PlayReq) obj, arg);
                return;
            case 3:
                Player.runStartLoad((PlayReq) obj, arg);
                return;
            default: {
                // Dispatch event 1010 carrying the value to the dispatcher's listener
                s_2 dispatcher = (s_2) obj;
                int unused = v_2.a_3;
                y_2 target = ((z_2) dispatcher.w).n.L;
                a_2 event = target.m();
                target.q(event, 1010, new s1.h_2(event, arg));
                return;
            }
        }
    }
}
