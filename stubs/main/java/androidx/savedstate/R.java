// Stand-in for the R class that the Android build generates for this AAR's resources: its view-tag ids.
package androidx.savedstate;

public final class R {
  public static final class id {
    public static int view_tree_saved_state_registry_owner = 0x7f0f0012;
  }
}
