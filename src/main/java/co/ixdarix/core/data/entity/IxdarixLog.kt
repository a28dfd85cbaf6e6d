/*
 * Stores one log record as a Room row. A null id lets Room assign one on insert.
 */
package co.ixdarix.core.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import co.ixdarix.core.data.api.db.dao.LOG_DB_NAME
import co.ixdarix.core.utils.SDF_yyyMMddHHmmssSSS

@Entity(tableName = LOG_DB_NAME)
data class IxdarixLog(
    @PrimaryKey(autoGenerate = true)
    val id: Long? = null,

    val text: String,

    val type: LogType,

    val timestamp: Long, //epoch milliseconds
){
    /**
     * Renders the record as a formatted timestamp, then the type name, then the text.
     */
    override fun toString(): String {
        return "${SDF_yyyMMddHHmmssSSS.format(timestamp)} ${type.name}: $text"
    }
}
