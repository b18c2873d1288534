/*
 * Runnable that defers a Slot action on a given ExoPlayer. Kind 0 calls Slot.failDeferred, and
 * every other kind calls Slot.restartDeferred, both with the stored slot and player.
 */
package tv.evvodex.app;

import androidx.media3.exoplayer.ExoPlayer;

public final class SlotTask implements Runnable {
    public final int kind;
    public final Slot self;
    public final ExoPlayer player;

    public SlotTask(Slot slot, ExoPlayer exoPlayer, int i) {
        this.kind = i;
        this.self = slot;
        this.player = exoPlayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        ExoPlayer exoPlayer = this.player;
        Slot obj = this.self;
        switch (i) {
            case 0:
                Slot.failDeferred(obj, exoPlayer);
                return;
            default:
                Slot.restartDeferred(obj, exoPlayer);
                return;
        }
    }
}
