package it.zenvavex.viso;

public final class R {
  private R() {}

  public static final class drawable {
    // aapt resource value: 0x7f040006
    public static int ic_launcher_background = 0x7f040006;

    // aapt resource value: 0x7f040007
    public static int ic_launcher_foreground = 0x7f040007;

    private drawable() {}
  }

  public static final class mipmap {
    // aapt resource value: 0x7f080000
    public static int ic_launcher = 0x7f080000;

    // aapt resource value: 0x7f080001
    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {
    // aapt resource value: 0x7f090001
    public static int app_name = 0x7f090001;

    private string() {}
  }

  public static final class style {
    // aapt resource value: 0x7f0a000a
    public static int Theme_ViSo = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    // aapt resource value: 0x7f0c0000
    public static int backup_rules = 0x7f0c0000;

    // aapt resource value: 0x7f0c0001
    public static int data_extraction_rules = 0x7f0c0001;

    // aapt resource value: 0x7f0c0002
    public static int file_paths = 0x7f0c0002;

    private xml() {}
  }
}
