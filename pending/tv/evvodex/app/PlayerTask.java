/*
 * Runnable that defers a Player guard call for a PlayReq and an int argument: kind 0 calls
 * runGuard, and every other kind calls runRestartRoundGuard.
 */
package tv.evvodex.app;

public final class PlayerTask implements Runnable {
    public final int kind;
    public final PlayReq self;
    public final int arg;

    /**
     * Parameters come as request, argument, then kind, unlike PlayerAction, which takes kind
     * first.
     */
    public PlayerTask(PlayReq playReq, int arg, int kind) {
        this.kind = kind;
        this.self = playReq;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        int arg = this.arg;
        PlayReq obj = this.self;
        switch (kind) {
            case 0:
                Player.runGuard(obj, arg);
                return;
            default:
                Player.runRestartRoundGuard(obj, arg);
                return;
        }
    }
}
