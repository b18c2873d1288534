/*
 * Runnable that picks one no-argument action by kind. 0 calls MainActivityKt$Root$4$4.killProcess,
 * while 1, 2 and any other value call Player's reset-tries, restart-connections and
 * drop-stale-connections methods respectively.
 */
package tv.evvodex.app;

public final class RootTask implements Runnable {
    public final int kind;

    public RootTask(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivityKt$Root$4$4.killProcess();
                return;
            case 1:
                Player.runResetTries();
                return;
            case 2:
                Player.runRestartConnections();
                return;
            default:
                Player.runDropStaleConnections();
                return;
        }
    }
}
