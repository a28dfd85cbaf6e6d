/*
 * Generic DAO shape for a table meant to hold one row: setObj empties the table through deleteAll,
 * which an implementor supplies, then inserts the new object.
 */
package co.ixdarix.core.data.api.db.dao

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface SingleObjDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertObj(obj: T)

    @Update()
    fun updateObj(obj: T)

    abstract fun deleteAll()


    fun setObj(obj: T) {
        // Delete all rows and then
        deleteAll()
        // Insert the row
        insertObj(obj)
    }
}
