package ru.galterel.magistral;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050035;

    public static int splash_bg = 0x7f050052;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;

    public static int ic_launcher_monochrome = 0x7f07005e;

    public static int ic_stat_rose = 0x7f07005f;

    public static int splash_empty = 0x7f07006d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;

    public static int no_net = 0x7f0d0024;
  }

  public static final class style {
    private style() {}

    public static int Theme_Magistral = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;
  }
}
