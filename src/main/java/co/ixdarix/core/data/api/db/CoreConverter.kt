/*
 * Stores lists of T and single T values in Room columns as JSON text, using the shared gson
 * instance in both directions. A subclass fixes T and supplies fromStringToObj, because only a
 * concrete subclass can name the element type that list decoding reads back through reflection.
 */
package co.ixdarix.core.data.api.db

import androidx.room.TypeConverter
import co.ixdarix.core.utils.gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType

abstract class CoreConverter<T> {
    @TypeConverter
    fun fromStringToList(value: String): List<T> {
        // T is erased here: the element type is read from the subclass, e.g. LogType.
        val elementType = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        val listType = TypeToken.getParameterized(List::class.java, elementType).type
        return gson.fromJson(value, listType)
    }

    @TypeConverter
    fun fromArrayList(list: List<T>?): String {
        return gson.toJson(list)
    }

    @TypeConverter
    fun fromObjToString(obj: T): String {
        return gson.toJson(obj)
    }

    @TypeConverter
    abstract fun fromStringToObj(value: String): T
}
