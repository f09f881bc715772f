// Stand-in for the R class that the Android build generates for this AAR's resources: its view-tag ids.
package androidx.core;

public final class R {
  public static final class id {
    public static int tag_accessibility_actions = 0x7f0f0001;
    public static int tag_accessibility_clickable_spans = 0x7f0f0002;
    public static int tag_accessibility_heading = 0x7f0f0003;
    public static int tag_accessibility_pane_title = 0x7f0f0004;
    public static int tag_on_apply_window_listener = 0x7f0f0005;
    public static int tag_on_receive_content_listener = 0x7f0f0006;
    public static int tag_on_receive_content_mime_types = 0x7f0f0007;
    public static int tag_screen_reader_focusable = 0x7f0f0008;
    public static int tag_state_description = 0x7f0f0009;
    public static int tag_transition_group = 0x7f0f000a;
    public static int tag_unhandled_key_event_manager = 0x7f0f000b;
    public static int tag_unhandled_key_listeners = 0x7f0f000c;
    public static int tag_window_insets_animation_callback = 0x7f0f000d;
  }
}
