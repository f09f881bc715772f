// Stand-in for the R class that the Android build generates for this AAR's resources: its view-tag ids.
package androidx.activity;

public final class R {
  public static final class id {
    public static int report_drawn = 0x7f0f000e;
    public static int view_tree_on_back_pressed_dispatcher_owner = 0x7f0f000f;
  }
}
