package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.NotificationSetting;

import java.util.ArrayList;

/** Provides basic CRUD operations for notification settings database and persistence */
public class NotificationSettingRBDataSource extends RBDataSource {

    public NotificationSettingRBDataSource() {
        // The table is named "Notification". Column order fixes the cursor indexes in
        // cursorToRBAutoQueueCommand.
        super(new String[]{"id", "sipCommand", "enabled",
                        "commandListId", "pageIndex", "controllerId"},
                "Notification", "id");
    }

    private NotificationSetting cursorToRBAutoQueueCommand(Cursor cursor) {
        NotificationSetting notificationSetting = new NotificationSetting();
        notificationSetting.setId(cursor.getLong(0));
        notificationSetting.setSipCommand(cursor.getString(1));
        notificationSetting.setEnabled(cursor.getInt(2) == 1);
        notificationSetting.setCommandListId(cursor.getInt(3));
        // The pageIndex column backs the model's auto-increment index.
        notificationSetting.setAutoIncrementIndex(cursor.getInt(4));
        notificationSetting.setControllerId(cursor.getLong(5));
        return notificationSetting;
    }

    /**
     * Populates Content Values used to interact with the database.
     *
     * @param sipCommand     The SIP Command
     * @param enabled        Flag
     * @param commandListId  for command
     * @param pageIndex      for auto increment
     * @param controllerId   Associated controller ID
     * @return  The Content Values used to interact with the database.
     */
    private ContentValues populateContentValues(String sipCommand, boolean enabled, int commandListId, int pageIndex, long controllerId) {

        ContentValues values = new ContentValues();
        values.put("sipCommand", sipCommand);
        values.put("enabled", enabled ? 1 : 0);
        values.put("commandListId", commandListId);
        values.put("pageIndex", pageIndex);
        values.put("controllerId", controllerId);

        return values;
    }

    /**
     * Database create function
     *
     * @param sipCommand     String Command to be persisted.
     * @param enabled        Flag for command enabled
     * @param commandListId  for command
     * @param pageIndex      for auto increment
     * @param controllerId   Associated controller ID
     * @return The created object
     */
    public NotificationSetting createRBAutoQueueCommand(String sipCommand, boolean enabled, int commandListId, int pageIndex, long controllerId) {

        NotificationSetting rbAutoQueueCommand = null;
        ContentValues values = populateContentValues(sipCommand, enabled, commandListId, pageIndex, controllerId);

        try {
            Cursor cursor = createObject(values);
            rbAutoQueueCommand = cursorToRBAutoQueueCommand(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return rbAutoQueueCommand;
    }

    /**
     * Database delete action.
     *
     * @param notificationSetting - Object to be deleted.
     */
    public void deleteRBAutoQueueCommand(NotificationSetting notificationSetting) {
        deleteObject(notificationSetting);
    }

    /**
     * Database select action
     *
     * @param controllerId  Associated controller
     * @return  List of objects, or null if none found.
     */
    public ArrayList<NotificationSetting> getRBAutoQueueCommandsFromParentId(long controllerId) {

        // When there are no rows the method returns null, not this empty list, but after an
        // SQLException it returns the list, which may be partly filled.
        ArrayList<NotificationSetting> autoIncrementSettings = new ArrayList<NotificationSetting>();

        try {
            Cursor cursor = getObjectByParentId(controllerId, "controllerId");

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            // do/while is used because the cursor is already on the first row, and the count check
            // above ensures that row exists.
            do {
                autoIncrementSettings.add(cursorToRBAutoQueueCommand(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return autoIncrementSettings;
    }

    /**
     * Database update action
     *
     * @param notificationSetting  Object to be updated in database.
     */
    public void updateRBAutoQueueCommand(NotificationSetting notificationSetting) {
        ContentValues values = populateContentValues(notificationSetting.getSipCommand(), notificationSetting.isEnabled(), notificationSetting.getCommandListId(), notificationSetting.getAutoIncrementIndex(), notificationSetting.getControllerId());
        updateObject(values, notificationSetting);
    }
}
