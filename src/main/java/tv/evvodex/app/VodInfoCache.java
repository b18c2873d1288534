/*
 * Singleton exposing one static HashMap from Integer keys to VodInfo. getM returns that map
 * itself, so callers read and write it directly.
 */
package tv.evvodex.app;

import java.util.HashMap;

final class VodInfoCache {
    public static final VodInfoCache INSTANCE = new VodInfoCache();
    private static final HashMap<Integer, VodInfo> m = new HashMap<>();

    private VodInfoCache() {
    }

    public final HashMap<Integer, VodInfo> getM() {
        return m;
    }
}
