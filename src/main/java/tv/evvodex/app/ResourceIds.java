/*
 * Resource id constants grouped by kind into nested classes: drawable, font, mipmap, string, style
 * and xml. Their private constructors block instantiation from outside. The fields are static but
 * not final, so they are not compile-time constants and can be reassigned at run time.
 */
package tv.evvodex.app;

public final class ResourceIds {
  private ResourceIds() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int banner = 2131099649;
  }

  public static final class font {
    private font() {
    }

    public static int inter_bold = 2131165184;

    public static int inter_extrabold = 2131165185;

    public static int inter_medium = 2131165186;

    public static int inter_regular = 2131165187;

    public static int inter_semibold = 2131165188;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131427328;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131558401;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Amp = 2131623981;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2131755008;
  }
}
