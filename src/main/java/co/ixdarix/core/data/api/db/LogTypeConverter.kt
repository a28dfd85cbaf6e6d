/*
 * Gives Room a CoreConverter for LogType, so LogType fields and lists of LogType are stored as
 * JSON strings and read back.
 */
package co.ixdarix.core.data.api.db

import androidx.room.TypeConverter
import co.ixdarix.core.data.entity.LogType
import co.ixdarix.core.utils.gson
import com.google.gson.reflect.TypeToken

class LogTypeConverter : CoreConverter<LogType>() {

    @TypeConverter
    override fun fromStringToObj(value: String): LogType {
        val logType = object : TypeToken<LogType>() {}.type
        return gson.fromJson(value, logType)
    }
}
