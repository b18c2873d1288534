package tv.evvodex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "tv.evvodex.c000000000";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "direct";

  public static final int VERSION_CODE = 172;

  public static final String VERSION_NAME = "1.5.8";

  public static final String HOUSE_PANEL = "https://panel.example";

  public static final boolean PLAY = false;
}
