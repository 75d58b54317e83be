package gg.weldario.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099702;
    public static int colorPrimaryDark = 2131099703;
    public static int splashscreen_background = 2131100430;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230926;
    public static int ic_launcher_foreground = 2131230927;
    public static int rn_edit_text_material = 2131231014;
    public static int splash_background = 2131231016;
    public static int splashscreen_logo = 2131231017;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361858;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
    public static int Theme_App_SplashScreen = 2131886614;
  }
}
