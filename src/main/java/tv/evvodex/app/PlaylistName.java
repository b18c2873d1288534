/*
 * Singleton whose current method returns the name from Repo.INSTANCE.getSys(), or an empty string
 * when there is no Sys or its name is null.
 */
package tv.evvodex.app;

public final class PlaylistName {
    public static final int $stable = 0;
    public static final PlaylistName INSTANCE = new PlaylistName();

    private PlaylistName() {
    }

    public final String current() {
        Sys sys = Repo.INSTANCE.getSys();
        if (sys != null) {
            String name = sys.getName();
            if (name != null) {
                return name;
            }
        }

        return "";
    }
}
