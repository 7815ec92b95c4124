/*
 * Serves as the base for stored models, giving each a numeric id and a needsUpdate flag with
 * getters and setters.
 */
package com.zaltatro.rainbirdlib.model;

public abstract class RBDataModel {
    public long id;
    public boolean needsUpdate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }
}
