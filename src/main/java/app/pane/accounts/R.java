package app.pane.accounts;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_alert = 0x7f040000;
    public static int ic_arrow_down = 0x7f040001;
    public static int ic_arrow_left = 0x7f040002;
    public static int ic_arrow_up = 0x7f040003;
    public static int ic_book_open = 0x7f040004;
    public static int ic_briefcase_business = 0x7f040005;
    public static int ic_check = 0x7f040006;
    public static int ic_chevron_down = 0x7f040007;
    public static int ic_chevron_right = 0x7f040008;
    public static int ic_copy = 0x7f040009;
    public static int ic_download = 0x7f04000a;
    public static int ic_ellipsis_vertical = 0x7f04000b;
    public static int ic_external_link = 0x7f04000c;
    public static int ic_folder_closed = 0x7f04000d;
    public static int ic_globe = 0x7f04000e;
    public static int ic_house = 0x7f04000f;
    public static int ic_inbox = 0x7f040010;
    public static int ic_layers_2 = 0x7f040011;
    public static int ic_lock_keyhole = 0x7f040012;
    public static int ic_mail = 0x7f040013;
    public static int ic_pencil = 0x7f040014;
    public static int ic_pin = 0x7f040015;
    public static int ic_plus = 0x7f040016;
    public static int ic_rotate_cw = 0x7f040017;
    public static int ic_search = 0x7f040018;
    public static int ic_sliders = 0x7f040019;
    public static int ic_trash = 0x7f04001a;
    public static int ic_user_round = 0x7f04001b;
    public static int ic_users_round = 0x7f04001c;
    public static int ic_x = 0x7f04001d;
    public static int pane_icon = 0x7f04002a;

    private drawable() {}
  }

  public static final class style {
    public static int PaneTheme = 0x7f090000;

    private style() {}
  }

  public static final class xml {
    public static int extraction = 0x7f0b0000;

    private xml() {}
  }
}
