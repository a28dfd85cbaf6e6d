package co.ixdarix.core.data.entity

import co.ixdarix.core.utils.SDF_yyyMMddHHmmssSSS

data class IxdarixLog(
    val id: Long? = null,

    val text: String,

    val type: LogType,

    val timestamp: Long, //epoch milliseconds
){
    /**
     * Example output: "<formatted time> ERROR: text".
     */
    override fun toString(): String {
        return "${SDF_yyyMMddHHmmssSSS.format(timestamp)} ${type.name}: $text"
    }
}
