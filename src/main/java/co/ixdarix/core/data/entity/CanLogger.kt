/*
 * Creates a timestamped log file in a folder under external storage and turns hex records into
 * text lines of the form "(seconds.fraction) iface id#data". A caller takes the path from
 * initLogFile and passes it to openFileWriter, which keeps its writer in fileWriter. The caller
 * then writes lines built by hexToCanutilsLine. The line builder reads no file state, so it works
 * before any file exists.
 */
package co.ixdarix.core.data.entity

import android.os.Environment
import android.util.Log
import co.ixdarix.core.utils.SDF_yyyMMddHHmmssSSS
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter

class CanLogger {
    companion object{
        const val AccelerationLogFormat = "01040302010702"
    }
    private val tag = "canloggertag"
    private val nanosOnly = "000"
    private var fileWriter: OutputStreamWriter? = null
    /**
     * Returns the new file's absolute path, or null when the file can't be created. If the folder
     * can't be made or throws, directory becomes null and the file step still runs.
     */
    suspend fun initLogFile(): String? {
        var directory: File? = null
        var logfile: File? = null
        val ts = System.currentTimeMillis()
        run {
            val basefilename = "CANLOG-" + SDF_yyyMMddHHmmssSSS.format(ts) + ".log"
            try {
                val root = Environment.getExternalStorageDirectory()
                val filepath = "ixdarix_docs"
                directory = File(root, filepath)
                if (!directory!!.exists()) {
                    Log.d(tag, filepath + " doesn't exits, creating")
                    val created = directory!!.mkdir()
                    Log.d(tag, "directory created $created")
                    if (!created) {
                        directory = null
                    }
                }
            } catch (e: Exception) {
                val msg = e.message
                var st = ""
                for (ste in e.stackTrace) {
                    st += "\tat $ste\n"
                }
                Log.e(tag, "error $msg,\n$st")
                directory = null
            }
            try {
                logfile = File(directory, basefilename)
                if (!logfile!!.exists()) {
                    val created = logfile!!.createNewFile()
                    Log.d(tag, "file created $created")
                    if (!created) {
                        // run is inline, so this return leaves initLogFile itself. A file that
                        // already exists under that name is kept, not recreated.
                        return null
                    }
                }
            } catch (e: Exception) {
                val msg = e.message
                var st = ""
                for (ste in e.stackTrace) {
                    st += "\tat $ste\n"
                }
                Log.e(tag, "error $msg,\n$st")
                return null
            }
        }
        return logfile!!.absolutePath
    }
    @Throws(FileNotFoundException::class)
    suspend fun openFileWriter(filepath: String): OutputStreamWriter {
        // FileOutputStream opens for overwrite, so reusing a path empties that file.
        fileWriter = OutputStreamWriter(FileOutputStream(filepath))
        return fileWriter!!
    }
    suspend fun hexToCanutilsLine( ts: Long, hex: String ,  slcanId: String ="slcan0"): String? {//receive timestamp in ms
        var parsedLine: String? = ""
        // The CAN branch reads data from index 12, so shorter records are rejected.
        if (hex.length < 12) {
            return null
        }
        val timespec = canTime(ts)
        val format = hex.substring(0, 2)
        parsedLine += "($timespec) $slcanId "
        parsedLine += when(format){
            "02"/*Acceleration data*/->accelerationPayload(hex)
            else -> canbusPayload(hex)
        }
        return parsedLine
    }
    /**
     * Example: 1700000000123 gives secs 1700000000 and millis 123, so "1700000000.123000". Results
     * of length 14 to 16 are right-padded with zeros to 17, and other lengths stay as they are.
     */
    private fun canTime(ts: Long): String{//long epoch ms
        val secs = ts/1000
        val millis = ts - (secs*1000)

        // the millisecond part keeps its leading zeros
        var slcanTime="$secs." + millis.toString().padStart(3, '0') + nanosOnly
        when(slcanTime.length){
            14->slcanTime+="000"
            15->slcanTime+="00"
            16->slcanTime+="0"
            else->{

            }
        }
        return slcanTime
    }
    private fun canbusPayload(hexline: String): String {
        val canId: String

        var canPayload = ""
        // Example: "01"+"78563412"+"08"+"AABB" reverses byte pairs to 12345678, skips characters
        // 10 and 11, and yields "12345678#AABB".
        canId = hexline.substring(2, 10)//8 len
        //check if empty
        val reversedCanId = if (canId.isNotEmpty() && 0 == canId.length % 2) {
            val builder = StringBuilder()
            for (i in 0 until canId.length / 2) {
                val pairEnd = canId.length - (i * 2)
                val str = canId.substring(pairEnd - 2, pairEnd)
                builder.append(str)
            }
            builder.toString()
        } else {
            null
        }
        canPayload += "${reversedCanId}#"
        canPayload += hexline.substring(12, hexline.length)
        return canPayload
    }
    private fun accelerationPayload(hexline: String): String{
        val accelerationCanId = "01020304"
        // The whole record, format prefix included, follows the fixed id.
        return "$accelerationCanId#$hexline"
    }

}
