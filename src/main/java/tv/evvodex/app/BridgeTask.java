package tv.evvodex.app;

public final class BridgeTask implements Runnable {
    public final int kind;
    public final Bridge self;

    public BridgeTask(Bridge bridge, int i) {
        this.kind = i;
        this.self = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Bridge obj = this.self;
        // kind 0 runs done and 1 runs tryIt. Any other value, including negatives, runs close.
        switch (i) {
            case 0:
                Tutorials.INSTANCE.markDone(obj.getTopic().getId());
                break;
            case 1:
                obj.getOnClose().invoke();
                Tutorials.INSTANCE.tryIt(obj.getTopic().getTryAction());
                break;
            default:
                obj.getOnClose().invoke();
                break;
        }
    }
}
