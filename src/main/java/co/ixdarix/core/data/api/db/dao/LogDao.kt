/*
 * Room data access for the IxdarixLog table, with every call declared suspend. All four queries
 * build their FROM clause from LOG_DB_NAME, so the table name is kept in one place.
 */
package co.ixdarix.core.data.api.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import co.ixdarix.core.data.entity.IxdarixLog

const val LOG_DB_NAME = "ixdarix_log"

@Dao
interface LogDao {
    @Insert
    suspend fun save(log: IxdarixLog): Long

    @Update
    suspend fun update(log: IxdarixLog)

    @Delete
    suspend fun delete(log: IxdarixLog)

    /**
     * With REPLACE, a row whose key already exists overwrites the stored one instead of failing
     * the whole batch, unlike save.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAll(logs: List<IxdarixLog>)

    @Query("SELECT * FROM $LOG_DB_NAME WHERE id = :id")
    suspend fun getLogById(id: Long): IxdarixLog

    /**
     * Highest id comes first.
     */
    @Query("SELECT * FROM $LOG_DB_NAME ORDER BY id DESC")
    suspend fun getAllLogs(): List<IxdarixLog>

    @Query("SELECT COUNT(*) FROM $LOG_DB_NAME")
    suspend fun getLogSize(): Long

    @Query("DELETE FROM $LOG_DB_NAME")
    suspend fun nukeAllLogs()

}
