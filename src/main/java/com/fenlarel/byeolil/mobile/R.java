package com.fenlarel.byeolil.mobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int byeolil_launcher_background = 0x7f020002;
  }

  public static final class drawable {
    private drawable() {}
    public static int byeolil_launcher_mark = 0x7f040000;
    public static int byeolil_launcher_mono = 0x7f040001;
    public static int byeolil_lockup = 0x7f040002;
    public static int byeolil_symbol = 0x7f040003;
    public static int byyou_icon = 0x7f040004;
    public static int byyou_launcher_mark = 0x7f040005;
    public static int byyou_notification = 0x7f040006;
    public static int byyou_wordmark = 0x7f040007;
    public static int neighborhood = 0x7f04000e;
    public static int ui_activity = 0x7f04001c;
    public static int ui_arrow_left = 0x7f04001d;
    public static int ui_audio_lines = 0x7f04001e;
    public static int ui_battery = 0x7f04001f;
    public static int ui_bell = 0x7f040020;
    public static int ui_bluetooth = 0x7f040021;
    public static int ui_calendar_days = 0x7f040022;
    public static int ui_chevron_left = 0x7f040023;
    public static int ui_chevron_right = 0x7f040024;
    public static int ui_circle_check = 0x7f040025;
    public static int ui_clock = 0x7f040026;
    public static int ui_footprints = 0x7f040027;
    public static int ui_heart = 0x7f040028;
    public static int ui_house = 0x7f040029;
    public static int ui_info = 0x7f04002a;
    public static int ui_link = 0x7f04002b;
    public static int ui_map_pin = 0x7f04002c;
    public static int ui_phone = 0x7f04002d;
    public static int ui_plus = 0x7f04002e;
    public static int ui_radio = 0x7f04002f;
    public static int ui_refresh_cw = 0x7f040030;
    public static int ui_route = 0x7f040031;
    public static int ui_settings = 0x7f040032;
    public static int ui_shield_check = 0x7f040033;
    public static int ui_triangle_alert = 0x7f040034;
    public static int ui_users = 0x7f040035;
    public static int ui_watch = 0x7f040036;
  }

  public static final class font {
    private font() {}
    public static int pretendard_bold = 0x7f050000;
    public static int pretendard_gov_bold = 0x7f050001;
    public static int pretendard_gov_regular = 0x7f050002;
    public static int pretendard_gov_semibold = 0x7f050003;
    public static int pretendard_regular = 0x7f050004;
    public static int pretendard_semibold = 0x7f050005;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0a0001;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0d0000;
  }
}
