package com.evlerio.softphone;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int brand = 2130968578;
    public static int ic_launcher_background = 2130968592;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 2131099675;
    public static int ic_evlerio_logo = 2131099676;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131361792;
    public static int ic_launcher_round = 2131361793;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131492865;
    public static int gcm_defaultSenderId = 2131492897;
    public static int google_api_key = 2131492898;
    public static int google_app_id = 2131492899;
    public static int google_crash_reporting_api_key = 2131492900;
    public static int google_storage_bucket = 2131492901;
    public static int project_id = 2131492963;
  }

  public static final class style {
    private style() {}
    public static int Theme_Evlerio = 2131558410;
  }
}
