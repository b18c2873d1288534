/*
 * Immutable float padding whose start and end are resolved against layout direction. getStart and
 * getEnd return the stored values for Ltr and swap them for any other direction. Equality compares
 * each side through G0.e_2.a, and toString formats each side with G0.e_2.b.
 */
package app.ui.layout;

import G0.e_2;
import G0.l_2;

import f1.a_2;

public final class PaddingValues {
    public final float bottom;
    public final float end;
    public final float start;
    public final float top;

    public PaddingValues(float start, float top, float end, float bottom) {
        this.start = start;
        this.top = top;
        this.end = end;
        this.bottom = bottom;
    }

    public final float getStart(l_2 layoutDirection) {
        // For example, with start 8 and end 16, getStart returns 16 under any direction other than
        // Ltr.
        return layoutDirection == l_2.Ltr ? this.start : this.end;
    }

    public final float getEnd(l_2 layoutDirection) {
        return layoutDirection == l_2.Ltr ? this.end : this.start;
    }

    public boolean equals(Object o) {
        // There is no identity shortcut, and a null argument fails the instanceof test, so equals
        // returns false.
        if (!(o instanceof PaddingValues)) {
            return false;
        }
        PaddingValues paddingValues = (PaddingValues) o;
        return e_2.a(this.start, paddingValues.start) && e_2.a(this.top, paddingValues.top) && e_2.a(this.end, paddingValues.end) && e_2.a(this.bottom, paddingValues.bottom);
    }

    public int hashCode() {
        return Float.floatToIntBits(this.bottom) + a_2.t(this.end, a_2.t(this.top, Float.floatToIntBits(this.start) * 31, 31), 31);
    }

    public String toString() {
        return "PaddingValues(start=" + e_2.b(this.start) + ", top=" + e_2.b(this.top) + ", end=" + e_2.b(this.end) + ", bottom=" + e_2.b(this.bottom) + ")";
    }
}
