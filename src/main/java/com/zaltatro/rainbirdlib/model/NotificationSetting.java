/*
 * Stores whether one notification command is enabled for a controller, with the command string, an
 * auto-increment index and a command list id. Fields are public and also wrapped by getters and
 * setters, while the id and needsUpdate flag come from RBDataModel.
 */
package com.zaltatro.rainbirdlib.model;

public class NotificationSetting extends RBDataModel {

    public boolean enabled;
    public String sipCommand;
    public int autoIncrementIndex;
    public int commandListId;
    public long controllerId;

    /**
     * Leaves every field at its default: disabled, null command and zero for each id.
     */
    public NotificationSetting() {
    }

    /**
     * The int controllerInfoId is widened to long and stored as controllerId, while
     * autoIncrementIndex and commandListId stay 0.
     */
    public NotificationSetting(boolean enabled, String sipCommand, int controllerInfoId) {
        this.enabled = enabled;
        this.sipCommand = sipCommand;
        this.controllerId = controllerInfoId;
    }
    
    public int getAutoIncrementIndex() {
        return autoIncrementIndex;
    }

    public void setAutoIncrementIndex(int autoIncrementIndex) {
        this.autoIncrementIndex = autoIncrementIndex;
    }

    public long getControllerId() {
        return controllerId;
    }

    public void setControllerId(long controllerInfoId) {
        this.controllerId = controllerInfoId;
    }

    public int getCommandListId() {
        return commandListId;
    }

    public void setCommandListId(int commandListId) {
        this.commandListId = commandListId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSipCommand() {
        return sipCommand;
    }

    public void setSipCommand(String sipCommand) {
        this.sipCommand = sipCommand;
    }
}
