package com.xq63.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int xq_symbol = 2130968595;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class style {
    private style() {}

    public static int Theme_XQ63 = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;

    public static int file_paths = 2131492865;

    public static int network_security_config = 2131492866;
  }
}
