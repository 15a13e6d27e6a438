package hk.brinotix.app;

public final class R {
  public static final class drawable {
    public static final int ic_mic = 0x7f020002;
    public static final int dialog_surface = 0x7f020001;
    public static final int dialog_action = 0x7f020000;
  }
  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
  }
  public static final class color {
    public static final int dialog_accent = 0x7f010000;
    public static final int dialog_border = 0x7f010002;
    public static final int dialog_ink = 0x7f010003;
    public static final int dialog_surface = 0x7f010004;
    public static final int dialog_action_text = 0x7f010001;
  }
  public static final class style {
    public static final int GsjDialogParent = 0x7f050000;
    public static final int GsjPageDialog = 0x7f050001;
  }
  public static final class string {
    public static final int app_name = 0x7f040000;
    public static final int recording = 0x7f040009;
    public static final int offline = 0x7f040007;
    public static final int silenced = 0x7f040010;
    public static final int connecting = 0x7f040002;
    public static final int waiting_mic = 0x7f040011;
    public static final int retrying = 0x7f04000b;
    public static final int saving = 0x7f04000d;
    public static final int server_unavailable = 0x7f04000f;
    public static final int secure_error = 0x7f04000e;
    public static final int save_failed = 0x7f04000c;
    public static final int retry = 0x7f04000a;
    public static final int ended = 0x7f040005;
    public static final int end = 0x7f040004;
    public static final int mic_settings = 0x7f040006;
    public static final int channel = 0x7f040001;
    public static final int dialog_ack = 0x7f040003;
    public static final int open = 0x7f040008;
  }
}
