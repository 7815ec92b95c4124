/*
 * Links a controller to a group by pairing a controllerId with a groupId. Each pairing also gets
 * an id and a needsUpdate flag from RBDataModel.
 */
package com.zaltatro.rainbirdlib.model;

public class RBControllerGroup extends RBDataModel {
    public long controllerId;
    public long groupId;

    public RBControllerGroup() {
    }

    public long getControllerId() {
        return controllerId;
    }

    public void setControllerId(long controllerId) {
        this.controllerId = controllerId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
