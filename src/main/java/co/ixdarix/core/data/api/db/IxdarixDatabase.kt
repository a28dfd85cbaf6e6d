/*
 * Room database at schema version 1 whose only entity is IxdarixLog, reached through logDao.
 */
package co.ixdarix.core.data.api.db

import androidx.room.Database
import androidx.room.RoomDatabase
import co.ixdarix.core.data.api.db.dao.LogDao
import co.ixdarix.core.data.entity.IxdarixLog

@Database(entities = [IxdarixLog::class], version = 1, exportSchema = false)
abstract class IxdarixDatabase : RoomDatabase() {
    abstract val logDao: LogDao
}
