package firmware;

/**
 * Where the module firmware is posted over HTTP (set from the controller's address before an
 * upload).
 */
public final class FirmwareUpdateConfig {
    /**
     * Empty until an upload sets it. Static, so every reader shares the last value.
     */
    public static String uploadUrl = "";

    private FirmwareUpdateConfig() {
    }
}
