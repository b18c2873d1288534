/*
 * Enum of five view arrangements, each carrying a display label, an int n and a short description
 * sub. n is 1 for SINGLE, 2 for DUAL and PIP, and 4 for MASTER and QUAD. getEntries returns a list
 * built once from values() in declaration order.
 */
package tv.evvodex.app;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Lay {
    SINGLE("Single", 1, "One full screen"),
    DUAL("Dual view", 2, "Side by side"),
    PIP("Picture in picture", 2, "Small window on top"),
    MASTER("Master", 4, "1 big + 3 small"),
    QUAD("Quad", 4, "2 × 2");

    private final String label;
    private final int n;
    private final String sub;
    private static final EnumEntries<Lay> $ENTRIES = EnumEntriesKt.enumEntries(Lay.values());

    private Lay(String label, int n, String sub) {
        this.label = label;
        this.n = n;
        this.sub = sub;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getN() {
        return this.n;
    }

    public final String getSub() {
        return this.sub;
    }

    public static EnumEntries<Lay> getEntries() {
        return $ENTRIES;
    }
}
