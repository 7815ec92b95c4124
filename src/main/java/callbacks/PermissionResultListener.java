package callbacks;

/**
 * Told once whether a runtime permission asked through PermissionManager was granted.
 */
public interface PermissionResultListener {

    /**
     * Called once per request; granted is false when the permission was refused.
     */
    void onResult(boolean granted);
}
