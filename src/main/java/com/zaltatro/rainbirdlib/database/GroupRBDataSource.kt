/*
 * Stores controller groups in the GroupedControllers table (id, name, orderPriority). It keeps the
 * separate controller-to-group link rows, handled by ControllerGroupRBDataSource, in step with
 * those groups. Reads turn each row into an RBGroup and fill its members from ControllerManager,
 * either as full controllers or as stubs. Updates rewrite the row and then compare the group's
 * current controllers with the stored links. Deletes remove the group row and then each of its
 * links. The read and create methods catch SQLException, print it and return whatever was built so
 * far.
 */
package com.zaltatro.rainbirdlib.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import com.zaltatro.rainbirdlib.model.RBControllerGroup
import com.zaltatro.rainbirdlib.model.RBGroup
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class GroupRBDataSource : RBDataSource(
    arrayOf("id", "name", "orderPriority"),
    "GroupedControllers",
    "id"
), CoroutineScope by MainScope() {

    /**
     * This property always loads full controllers and never stubs.
     */
    val allGroups: ArrayList<RBGroup>
        get() {
            var groups = ArrayList<RBGroup>()
            groups = getAllGroups(getControllerStubs = false)
            return groups
        }

    fun getAllGroups(getControllerStubs: Boolean): ArrayList<RBGroup> {
        val groups = ArrayList<RBGroup>()

        try {
            val cursor = allObjects

            // The do-while reads the current row before moving on, so it relies on a non-empty
            // cursor already being on its first row. A null cursor throws NullPointerException,
            // which the SQLException handler does not catch.
            if (cursor!!.count == 0) {
                cursor.close()
                return groups
            }

            do {
                val group = cursorToGroup(cursor, getControllerStubs)
                groups.add(group)
            } while (cursor.moveToNext())

            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // Groups come back in RBGroup's natural order, not in table order.
        Collections.sort(groups)

        return groups
    }

    private fun cursorToGroup(cursor: Cursor, getControllerStubs: Boolean): RBGroup {
        val group = RBGroup()
        // The indexes 0, 1 and 2 follow the projection order id, name, orderPriority passed to the
        // superclass.
        group.id = cursor.getLong(0)
        group.name = cursor.getString(1)
        group.orderPriority = cursor.getInt(2)

        val cm = ControllerManager.getInstance()

        if (getControllerStubs) {
            group.setControllerStubs(cm.getControllerStubsFromGroupId(group.id))
        } else {
            group.controllers = cm.getControllersFromGroupId(group.id)
        }

        return group
    }

    private fun populateContentValues(name: String, orderPriority: Int): ContentValues {
        val cv = ContentValues()

        cv.put("name", name)
        cv.put("orderPriority", orderPriority)

        return cv
    }

    fun createRBGroup(groupName: String): RBGroup? {
        // New groups start with orderPriority 0. The group returned is read back from the cursor
        // createObject gives, so it carries the stored id. It is null if an SQLException occurs.
        val cv = populateContentValues(groupName, 0)
        var group: RBGroup? = null

        try {
            val cursor = createObject(cv)
            group = cursorToGroup(cursor!!, false)
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return group
    }

    fun deleteGroup(group: RBGroup) {
        try {
            // The group row is removed before its links. An exception at any step is printed and
            // ends the method, so links not yet reached stay in place.
            deleteObject(group)

            val dataSource = ControllerGroupRBDataSource()
            val groupings = dataSource.getControllerGroupForGroup(group.id)
            for (grouping in groupings) {
                dataSource.deleteControllerGroup(grouping)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getGroupWithId(id: Long): RBGroup? {
        var group: RBGroup? = null

        try {
            val cursor = getObject(id)
            if (cursor!!.count == 0) {
                cursor.close()
                return null
            }

            group = cursorToGroup(cursor, false)
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return group
    }

    fun getGroupsThatContainController(controller: RBController): ArrayList<RBGroup?> {
        val groups = ArrayList<RBGroup?>()

        val dataSource = ControllerGroupRBDataSource()
        // One entry is added per link row for the controller. An entry is null wherever
        // getGroupWithId finds no row or hits an SQLException, so callers must expect nulls in the
        // list.
        val groupings = dataSource.getControllerGroupForController(controller.id)
        for (grouping in groupings) {
            val group = getGroupWithId(grouping.groupId)
            groups.add(group)
        }

        return groups
    }

    fun updateGroup(group: RBGroup) {
        val cv = populateContentValues(group.name, group.orderPriority)

        // No exception is caught in this method, unlike the read methods.
        updateObject(cv, group)

        val dataSource = ControllerGroupRBDataSource()
        val previousGroupings =
            dataSource.getControllerGroupForGroup(group.id)

        // Controller ids stored for this group that are no longer in it
        val covered = ArrayList<Long>()

        for (previousGrouping in previousGroupings) {
            covered.add(previousGrouping.controllerId)
        }

        // Example: stored links for controllers 1, 2 and 3, and the group now holds 2 and 4.
        // Controller 4 is not covered, so a link is created. Controller 2 is removed from covered.
        // That leaves 1 and 3, whose link rows the next loop deletes.
        for (controller in group.controllers) {
            if (!covered.contains(controller.id)) {
                dataSource.createControllerGroup(controller.id, group.id)
            } else {
                covered.remove(controller.id)
            }
        }

        for (grouping in previousGroupings) {
            if (covered.contains(grouping.controllerId)) {
                dataSource.deleteControllerGroup(grouping)
            }
        }
    }
}
