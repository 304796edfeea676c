package com.brasatra.app;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
    public static int gcm_defaultSenderId = 0x7f0e0039;
    public static int google_api_key = 0x7f0e003a;
    public static int google_app_id = 0x7f0e003b;
    public static int google_crash_reporting_api_key = 0x7f0e003c;
    public static int google_storage_bucket = 0x7f0e003d;
    public static int project_id = 0x7f0e0047;
    public static int cancel = 0x7f0e0024;
    public static int deafen = 0x7f0e0037;
    public static int in_voice = 0x7f0e003e;
    public static int leave = 0x7f0e003f;
    public static int mic_off = 0x7f0e0042;
    public static int mic_on = 0x7f0e0043;
    public static int mute = 0x7f0e0044;
    public static int offline = 0x7f0e0045;
    public static int ptt_hold = 0x7f0e0048;
    public static int undeafen = 0x7f0e005f;
    public static int unmute = 0x7f0e0060;
    public static int open_settings = 0x7f0e0046;
    public static int mic_denied_title = 0x7f0e0041;
    public static int mic_denied_text = 0x7f0e0040;
    public static int retry = 0x7f0e0052;
    public static int push_channel = 0x7f0e0049;
    public static int push_channel_desc = 0x7f0e004a;
    public static int push_me = 0x7f0e004b;
    public static int reply_action = 0x7f0e004c;
    public static int reply_hint = 0x7f0e004e;
    public static int reply_offline = 0x7f0e004f;
    public static int reply_sending = 0x7f0e0050;
    public static int reply_sent = 0x7f0e0051;
    public static int reply_failed = 0x7f0e004d;
    public static int save_failed = 0x7f0e0053;
    public static int saving = 0x7f0e0054;
    public static int voice_channel = 0x7f0e0061;
    public static int voice_channel_desc = 0x7f0e0062;
    public static int shortcut_builds = 0x7f0e0056;
    public static int shortcut_builds_long = 0x7f0e0057;
    public static int shortcut_chat = 0x7f0e0058;
    public static int shortcut_chat_long = 0x7f0e0059;
    public static int shortcut_guilds = 0x7f0e005a;
    public static int shortcut_guilds_long = 0x7f0e005b;
    public static int shortcut_messages = 0x7f0e005c;
    public static int shortcut_messages_long = 0x7f0e005d;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_push = 0x7f07007a;
    public static int ic_push_chat = 0x7f07007b;
    public static int ic_bubble_ptt = 0x7f070072;
    public static int ic_bubble_ptt_air = 0x7f070073;
    public static int ic_bubble_mic = 0x7f070070;
    public static int ic_bubble_mic_off = 0x7f070071;
    public static int ic_bubble_headset = 0x7f07006d;
    public static int ic_bubble_headset_off = 0x7f07006e;
    public static int ic_bubble_leave = 0x7f07006f;
    public static int ic_bubble_close = 0x7f07006c;
    public static int ic_voice = 0x7f07007c;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_maskable = 0x7f0c0001;
  }

  public static final class xml {
    private xml() {}
    public static int shortcuts = 0x7f110000;
  }

  public static final class color {
    private color() {}
    public static int night = 0x7f05004f;
    public static int dusk = 0x7f05003c;
    public static int cloud = 0x7f05002c;
    public static int aether = 0x7f05001b;
  }

  public static final class style {
    private style() {}
    public static int Theme_BrasaTra = 0x7f0f010a;
  }
}
