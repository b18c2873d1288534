/*
 * Immutable holder for four integer sides with value equality. Two instances are equal when left,
 * top, right and bottom all match, and hashCode folds the same fields with multiplier 31, so equal
 * values hash alike.
 */
package app.ui.layout;

public final class InsetsValues {
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    public InsetsValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsetsValues)) {
            return false;
        }
        InsetsValues insetsValues = (InsetsValues) o;
        return this.left == insetsValues.left && this.top == insetsValues.top && this.right == insetsValues.right && this.bottom == insetsValues.bottom;
    }

    public int hashCode() {
        // For example, sides 0,0,0,5 hash to 5, and sides 1,0,0,0 hash to 29791, which is 31
        // cubed.
        return (((((this.left * 31) + this.top) * 31) + this.right) * 31) + this.bottom;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("InsetsValues(left=").append(this.left).append(", top=").append(this.top).append(", right=").append(this.right).append(", bottom=");
        return A.k_2.s(sb, this.bottom, ')');
    }
}
