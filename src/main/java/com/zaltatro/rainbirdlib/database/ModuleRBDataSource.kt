/*
 * Maps Module objects to rows of the ControllerModule table, each tied to a controller through its
 * controllerid column. cursorToModule and populateContentValues are the two translations, and
 * their column indexes follow the projection order given to the superclass. The create, get and
 * list methods read results back from the cursors the base class returns. On SQLException they
 * print it and return null or the modules read so far.
 */
package com.zaltatro.rainbirdlib.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import com.zaltatro.rainbirdlib.model.Module
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class ModuleRBDataSource : RBDataSource(
    arrayOf<String?>(
        "id",
        "deviceid",
        "majorversion",
        "minorversion",
        "imageid",
        "controllerid"
    ),
    "ControllerModule",
    "id"
), CoroutineScope by MainScope() {
    private fun cursorToModule(cursor: Cursor): Module {
        val module = Module()

        module.id = cursor.getLong(0)
        module.deviceId = cursor.getString(1)
        module.firmwareVersionMajor = cursor.getInt(2)
        module.firmwareVersionMinor = cursor.getInt(3)
        module.imageId = cursor.getString(4)
        module.controllerId = cursor.getInt(5).toLong()

        return module
    }

    private fun populateContentValues(module: Module): ContentValues {
        val cv = ContentValues()

        cv.put("deviceid", module.deviceId)
        cv.put("majorversion", module.firmwareVersionMajor)
        cv.put("minorversion", module.firmwareVersionMinor)
        cv.put("imageid", module.imageId)
        cv.put("controllerid", module.controllerId)

        // The id is written only when it is positive. A module with id 0 or less leaves the id
        // column out, while an existing id is carried into both creates and updates.
        if (module.id > 0) {
            cv.put("id", module.id)
        }

        return cv
    }

    fun createModule(module: Module): Module? {
        val cv = populateContentValues(module)
        var outModule: Module? = null

        try {
            val cursor = createObject(cv)
            // The module returned is rebuilt from the cursor, so its values are the stored ones,
            // not the input object's. It is null on SQLException.
            outModule = cursorToModule(cursor!!)
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return outModule
    }

    fun deleteModule(module: Module) {
        try {
            deleteObject(module)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getAllModules(controllerId: Long): ArrayList<Module> {
        val modules = ArrayList<Module>()

        try {
            // Only the given controller's modules are read. As with the group reads, the do-while
            // relies on a non-empty cursor already being on its first row.
            val cursor = getObjectByParentId(controllerId, "controllerid")
            if (cursor!!.count == 0) {
                cursor.close()
                return modules
            }

            do {
                val module = cursorToModule(cursor)
                modules.add(module)
            } while (cursor.moveToNext())

            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return modules
    }

    fun getModuleWithId(id: Long): Module? {
        var controller: Module? = null

        try {
            val cursor = getObject(id)
            // An empty cursor means no row has this id, so the method returns null after closing
            // the cursor.
            if (cursor!!.count == 0) {
                cursor.close()
                return null
            }

            controller = cursorToModule(cursor)
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return controller
    }

    fun updateModule(module: Module) {
        val cv = populateContentValues(module)

        // No exception is caught here, so failures from updateObject reach the caller.
        updateObject(cv, module)
    }
}
