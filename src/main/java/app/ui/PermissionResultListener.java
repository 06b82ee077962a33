package app.ui;

/**
 * Mirrors the Android permission result signature so non-activity code can receive the result of
 * a permission request that the activity made for it.
 */
public interface PermissionResultListener {
   public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
