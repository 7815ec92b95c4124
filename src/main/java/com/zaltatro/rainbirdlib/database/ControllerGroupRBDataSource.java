/*
 * Keeps the link rows between controllers and groups, one row per controllerId and groupId pair,
 * and reads them back from either side. Both public lookups go through getControllerGroupForParent
 * and differ only in the column they filter on. Create and delete use the inherited row methods.
 * SQL failures print their stack trace instead of propagating.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBControllerGroup;

import java.util.ArrayList;

public class ControllerGroupRBDataSource extends RBDataSource {

    public ControllerGroupRBDataSource() {
        super(new String[]{"id", "controllerId", "groupId"}, "ControllerGroup", "id");
    }

    private RBControllerGroup cursorToControllerGroup(Cursor cursor) {
        RBControllerGroup controllerGroup = new RBControllerGroup();
        controllerGroup.setId(cursor.getLong(0));
        controllerGroup.setControllerId(cursor.getLong(1));
        controllerGroup.setGroupId(cursor.getLong(2));

        return controllerGroup;
    }

    /**
     * Returns an empty list, never null, when nothing matches. After an SQLException it returns
     * whatever rows were collected before the failure.
     */
    private ArrayList<RBControllerGroup> getControllerGroupForParent(long parentId, String parentKey) {
        ArrayList<RBControllerGroup> controllerGroups = new ArrayList<RBControllerGroup>();

        try {
            Cursor cursor = getObjectByParentId(parentId, parentKey);
            if (cursor.getCount() == 0) {
                cursor.close();
                return controllerGroups;
            }
            // The first row is read before the loop because the query's cursor already sits on it.
            // With three matches, one row is read here and two in the loop, giving a list of
            // three.
            RBControllerGroup controllerGroup = cursorToControllerGroup(cursor);
            controllerGroups.add(controllerGroup);

            while (cursor.moveToNext()) {
                controllerGroup = cursorToControllerGroup(cursor);
                controllerGroups.add(controllerGroup);
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return controllerGroups;
    }

    private ContentValues populateContentValues(long controllerId, long groupId) {
        ContentValues values = new ContentValues();
        values.put("controllerId", controllerId);
        values.put("groupId", groupId);

        return values;
    }

    /**
     * Returns null when the insert raises an SQLException. Otherwise the link is read back from
     * the cursor that createObject returns.
     */
    public RBControllerGroup createControllerGroup(long controllerId, long groupId) {
        ContentValues values = populateContentValues(controllerId, groupId);
        RBControllerGroup controllerGroup = null;

        try {
            Cursor cursor = createObject(values);
            controllerGroup = cursorToControllerGroup(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return controllerGroup;
    }

    public void deleteControllerGroup(RBControllerGroup controllerGroup) {
        deleteObject(controllerGroup);
    }

    public ArrayList<RBControllerGroup> getControllerGroupForController(long controllerId) {
        return getControllerGroupForParent(controllerId, "controllerId");
    }

    public ArrayList<RBControllerGroup> getControllerGroupForGroup(long groupId) {
        return getControllerGroupForParent(groupId, "groupId");
    }
}
