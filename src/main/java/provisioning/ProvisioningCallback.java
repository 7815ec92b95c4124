/*
 * Declares the results a provisioning session reports, with one method for each parsed read,
 * notified state or completed write; the helper's GATT callback calls them.
 */
package provisioning;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;

public abstract class ProvisioningCallback {

    public abstract void onReadCurrentPage 			(int page);

    public abstract void onReadConfigError  		(String configError);

    public abstract void onReadConfigState  		(int configState);

    public abstract void onReadStationCount 		(int stationCount);

    public abstract void onReadSerialNumber 		(String serialNumber);

    /**
     * Both arguments are null when the model string was empty; otherwise fwVersion is
     * "minor.revision", such as "2.9".
     */
    public abstract void onReadModel        		(ControllerType controllerType, String fwVersion);

    public abstract void onReadMacAddress   		(String mac);

    public abstract void onReadLNK2StickVersionNewer(String fwVersion);

    public abstract void onReadResultsAP    		(String results, boolean checkForRestart);

    /**
     * Receives 1 when the controller returned no count.
     */
    public abstract void onReadPageCount    		(int pageCount);

    public abstract void onWritePassword    		(String writeData);

    public abstract void onWriteWiFiPassword(String writeData);

    public abstract void onWriteSSID        		(String writeData);

    public abstract void onWriteZipCode     		(String writeData);

    public abstract void onWriteCountry     		(String writeData);

    public abstract void onWriteConfigCommand   (int command);

    public abstract void onWriteConfigState  		(int state);

    public abstract void onWriteScanCommand     (int command);
}
