package com.quamevia.bio;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0003;
  }

  public static final class style {
    private style() {}
    public static int Theme_GaroBio = 0x7f0b0009;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_notification = 0x7f050006;
  }

  public static final class font {
    private font() {}
    public static int literata = 0x7f060000;
    public static int plex_sans = 0x7f060003;
    public static int plex_mono_regular = 0x7f060002;
    public static int plex_mono_medium = 0x7f060001;
  }

}
