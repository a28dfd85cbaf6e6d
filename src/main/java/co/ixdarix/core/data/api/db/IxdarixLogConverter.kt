package co.ixdarix.core.data.api.db

import androidx.room.TypeConverter
import co.ixdarix.core.data.entity.IxdarixLog
import co.ixdarix.core.utils.gson
import com.google.gson.reflect.TypeToken

class IxdarixLogConverter : CoreConverter<IxdarixLog>() {

    @TypeConverter
    override fun fromStringToObj(value: String): IxdarixLog {
        // The TypeToken keeps the concrete IxdarixLog type so Gson can rebuild the stored object.
        val ixdarixLogType = object : TypeToken<IxdarixLog>() {}.type
        return gson.fromJson(value, ixdarixLogType)
    }
}
