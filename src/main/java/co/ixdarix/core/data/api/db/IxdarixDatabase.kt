package co.ixdarix.core.data.api.db

import androidx.room.RoomDatabase
import co.ixdarix.core.data.api.db.dao.LogDao

/**
 * Room generates the implementation of this class, including the logDao accessor.
 */
abstract class IxdarixDatabase : RoomDatabase() {
    abstract val logDao: LogDao
}
