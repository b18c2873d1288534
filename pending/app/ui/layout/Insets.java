/*
 * Fixed insets that implement InsetsProvider. Each getter returns its stored side and ignores the
 * density and layout direction it is given, so left and right are not swapped for right-to-left
 * layouts. Equality, hashing and toString use the four sides.
 */
package app.ui.layout;

import G0.b_2;
import G0.l_2;

public final class Insets implements InsetsProvider {
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    /**
     * This constructor sets all four sides to zero, so instances made with it report no inset on
     * any side.
     */
    public Insets() {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    @Override // app.ui.layout.InsetsProvider
    public int getLeft(b_2 density, l_2 layoutDirection) {
        return this.left;
    }

    @Override // app.ui.layout.InsetsProvider
    public int getTop(b_2 density) {
        return this.top;
    }

    @Override // app.ui.layout.InsetsProvider
    public int getRight(b_2 density, l_2 layoutDirection) {
        return this.right;
    }

    @Override // app.ui.layout.InsetsProvider
    public int getBottom(b_2 density) {
        return this.bottom;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Insets)) {
            return false;
        }
        Insets insets = (Insets) other;
        return this.left == insets.left && this.top == insets.top && this.right == insets.right && this.bottom == insets.bottom;
    }

    /**
     * Folds the sides in left, top, right, bottom order with multiplier 31; for example, sides
     * 1,2,3,4 give ((1*31+2)*31+3)*31+4 = 31810.
     */
    public int hashCode() {
        return (((((this.left * 31) + this.top) * 31) + this.right) * 31) + this.bottom;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Insets(left=").append(this.left).append(", top=").append(this.top).append(", right=").append(this.right).append(", bottom=");
        return A.k_2.s(sb, this.bottom, ')');
    }
}
