// Stand-in for the R class that the Android build generates for this AAR's resources: its view-tag ids.
package androidx.lifecycle.runtime;

public final class R {
  public static final class id {
    public static int view_tree_lifecycle_owner = 0x7f0f0010;
  }
}
