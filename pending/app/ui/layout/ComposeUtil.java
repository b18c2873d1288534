/*
 * Static helpers that keep no state. addTab$default wraps content into a v.e_2 entry and hands it
 * to the scope, and createWeightModifier returns a LayoutWeightElement for weight 1.0. Several
 * helpers build text from a prefix, ints, separators and a suffix, and the composer helpers call
 * F.s_2 methods in a fixed order.
 */
package app.ui.layout;

import androidx.compose.foundation.layout.LayoutWeightElement;

public abstract class ComposeUtil {
    // Bit 0 of mask means the key was not given
    public static void addTab$default(v.t_2 scope, String key, Q3.f_2 content, int mask) {
        if ((mask & 1) != 0) {
            key = null;
        }
        // The cast requires scope to be a v.g_2 at run time; any other v.t_2 implementation throws
        // ClassCastException here.
        v.g_2 target = (v.g_2) scope;
        // With no key (bit 0 of mask set, or null passed), keyEntry stays null, while typeEntry is
        // built on every call.
        v.f_2 keyEntry = key != null ? new v.f_2(key, 0) : null;
        v.f_2 typeEntry = new v.f_2(null, 1);
        C0.c_2 wrapped = new C0.c_2(content, 2);
        N.b_2 lambda = new N.b_2(-1010194746, wrapped, true);
        v.e_2 entry = new v.e_2(keyEntry, typeEntry, lambda);
        target.a.c(1, entry);
    }

    public static R.l_2 createWeightModifier() {
        if (!(1.0f > 0.0f)) {
            throw new IllegalArgumentException("invalid weight 1.0; must be greater than zero");
        }
        return new LayoutWeightElement(true, a.a_2.l(1.0f, Float.MAX_VALUE));
    }

    /**
     * Returns the builder rather than a String, so callers can keep appending; for example ("[",
     * 2, "-", 5, "]") holds "[2-5]".
     */
    public static StringBuilder appendParts(String prefix, int middle, String separator, int endExclusive, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(middle);
        sb.append(separator);
        sb.append(endExclusive);
        sb.append(suffix);
        return sb;
    }

    public static StringBuilder appendPair(String prefix, int middle, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(middle);
        sb.append(suffix);
        return sb;
    }

    public static String joinParts(String prefix, int middle, String separator, int endExclusive, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(middle);
        sb.append(separator);
        sb.append(endExclusive);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The argument order differs from joinParts: the two ints come before prefix and separator,
     * and there is no suffix; (3, 4, "x=", ",") gives "x=3,4".
     */
    public static String joinPair(int first, int second, String prefix, String separator) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(first);
        sb.append(separator);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Returns normally only for null; any non-null instance throws ClassCastException.
     */
    public static void requireNull(Object instance) {
        if (instance != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Calls t, then a0, then P on the composer in that order, and returns what P gives.
     */
    public static Object readFrom(F.s_2 composer, boolean flag, int value) {
        composer.t(flag);
        composer.a0(value);
        return composer.P();
    }

    public static V.m_2 createSaver(F.s_2 composer) {
        V.m_2 movableContentState = new V.m_2();
        composer.l0(movableContentState);
        return movableContentState;
    }

    public static void addContent(v.t_2 scope, int i, N.b_2 content) {
        ((v.g_2) scope).a(i, null, v.q_2.w, content);
    }
}
