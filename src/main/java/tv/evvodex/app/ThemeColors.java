package tv.evvodex.app;

import A1.H_2;
import E3.o_2;
import F.Z_2;
import F.h0_2;
import F.u_2;
import X.F_2;
import X.m_2;
import X.q_2;

public final class ThemeColors {
    public static final int $stable = 0;
    public static final ThemeColors INSTANCE = new ThemeColors();
    /**
     * The ARGB literals here are above Integer.MAX_VALUE, so they are passed as longs to F_2.c.
     * The three translucent colors below use F_2.b with int literals instead.
     */
    private static final long bg = F_2.c(4278913812L);
    private static final long bg2 = F_2.c(4279374367L);
    private static final long text = F_2.c(4294112250L);
    private static final long muted = F_2.c(4288322997L);
    private static final long violet = F_2.c(4286340351L);
    private static final long cyan = F_2.c(4278247679L);
    private static final long ok = F_2.c(4281263517L);
    private static final long warn = F_2.c(4294946848L);
    private static final long bad = F_2.c(4294921578L);
    private static final long panel = F_2.b(234881023);
    private static final long panel2 = F_2.b(402653183);
    private static final long line = F_2.b(452984831);
    /**
     * accent is the only color that can change. Every read and write goes through this holder,
     * boxed in q_2.
     */
    private static final h0_2 accent$delegate;

    private ThemeColors() {
    }

    public final long getBg_0d7_KjU() {
        return bg;
    }

    public final long getBg2_0d7_KjU() {
        return bg2;
    }

    public final long getText_0d7_KjU() {
        return text;
    }

    public final long getMuted_0d7_KjU() {
        return muted;
    }

    public final long getViolet_0d7_KjU() {
        return violet;
    }

    public final long getCyan_0d7_KjU() {
        return cyan;
    }

    public final long getAccent_0d7_KjU() {
        return ((q_2)accent$delegate.getValue()).a;
    }

    public final void setAccent_8_81llA(long color) {
        accent$delegate.setValue(new q_2(color));
    }

    public final long getOk_0d7_KjU() {
        return ok;
    }

    public final long getWarn_0d7_KjU() {
        return warn;
    }

    public final long getBad_0d7_KjU() {
        return bad;
    }

    public final long getPanel_0d7_KjU() {
        return panel;
    }

    public final long getPanel2_0d7_KjU() {
        return panel2;
    }

    public final long getLine_0d7_KjU() {
        return line;
    }

    static {
        // The static block runs after the field initializers above. accent holds this value until
        // setAccent is called.
        long initialAccent = F_2.c(4279816959L);
        accent$delegate = u_2.M(new q_2(initialAccent), Z_2.y);
    }

    // Gradient from the current accent to violet
    public final m_2 getGrad() {
        // The accent is read on each call, so after setAccent the next call reflects it. Stops run
        // from accent first to violet.
        return H_2.D(o_2.O(new q_2[]{new q_2(getAccent_0d7_KjU()), new q_2(violet)}));
    }
}
