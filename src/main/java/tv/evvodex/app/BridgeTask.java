/*
 * Runnable that acts on a Bridge by kind. Kind 0 marks the bridge's topic done in Tutorials. Kind
 * 1 invokes onClose, then passes the topic's try action to Tutorials.tryIt. Any other kind only
 * invokes onClose.
 */
package tv.evvodex.app;

public final class BridgeTask implements Runnable {
    public final int kind;
    public final Bridge bridge;

    public BridgeTask(Bridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Tutorials.INSTANCE.markDone(bridge.getTopic().getId());
                break;
            case 1:
                bridge.getOnClose().invoke();
                Tutorials.INSTANCE.tryIt(bridge.getTopic().getTryAction());
                break;
            default:
                bridge.getOnClose().invoke();
                break;
        }
    }
}
