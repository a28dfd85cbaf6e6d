/*
 * Top-level helpers for an Android app that report device state, run shell commands, locate or
 * create files under external storage, zip files, change the UI language and share a file through
 * a chooser. The functions are independent and share no state. Each file helper resolves its path
 * against the external storage root, logs any exception with its stack trace under the caller's
 * tag and returns null instead of throwing. The byte-size helpers feed bytesToHuman, and
 * zipFileAtPath hands directories to the recursive zipSubFolder.
 */
package co.ixdarix.core.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.LinkedList
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Uptime comes from SystemClock.uptimeMillis, which does not count deep sleep, and hours wrap at
 * 24, so 90061000 ms (25 h 1 min 1 s) becomes "01:01:01".
 */
fun getUptime(): String {
    val uptimeMillis: Long = SystemClock.uptimeMillis()
    val sec = (uptimeMillis / 1000).toInt() % 60
    val min = (uptimeMillis / (1000 * 60) % 60).toInt()
    val hour = (uptimeMillis / (1000 * 60 * 60) % 24).toInt()
    return String.format("%02d:%02d:%02d", hour, min, sec)
}
fun getFreeDiskMemory(): String {
    val free = getFreeMemoryInBytes()
    return bytesToHuman(free)
}

/**
 * Measures the system partition returned by getRootDirectory, not external or app data storage;
 * available blocks are those usable by apps, multiplied by the block size.
 */
private fun getFreeMemoryInBytes(): Long {
    val stat = StatFs(Environment.getRootDirectory().absolutePath)

    return stat.availableBlocksLong * stat.blockSizeLong
}


/**
 * Picks the largest unit that keeps the value below 1024; for example 1536 falls in Kb..Mb-1 and
 * is divided by 1024 to give 1.5 before formatting. Sizes of a terabyte or more get "???".
 */
private fun bytesToHuman(size: Long): String {
    val Kb: Long = 1024
    val Mb = Kb * 1024
    val Gb = Mb * 1024
    val Tb = Gb * 1024
    if (size < Kb) return twoDecimalFormat(
        size.toDouble()
    ) + " byte"
    if (size in Kb..Mb - 1) return twoDecimalFormat(
        size.toDouble() / Kb
    ) + " Kb"
    if (size in Mb..Gb - 1) return twoDecimalFormat(
        size.toDouble() / Mb
    ) + " Mb"
    if (size in Gb..Tb - 1) return twoDecimalFormat(
        size.toDouble() / Gb
    ) + " Gb"
    return "???"
}

/**
 * Free memory is reported in whole megabytes (integer division by 1024*1024, then printed as a
 * Double with ".0"), followed by the unrounded free percentage of total RAM.
 */
fun getFreeRam(context: Context): String {
    val mi = ActivityManager.MemoryInfo()
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    activityManager?.getMemoryInfo(mi)
    val rams = mi.availMem / 1048576L
    val percent = mi.availMem / mi.totalMem.toDouble()*100.0
    return "Free MB: ${rams.toDouble()} ($percent)"
}

/**
 * Reports the app's own JVM heap, not device RAM: free is unused space inside the heap currently
 * allocated, and used is allocated minus free, both in bytes.
 */
fun getAppMemoryInfo(): String {
    val runtime = Runtime.getRuntime()

    var dalvikFreeMem:Long = 0
    var dalvikUsedMem : Long  = 0

    try {
        dalvikFreeMem = runtime.freeMemory()
        dalvikUsedMem = runtime.totalMemory() - dalvikFreeMem
        return "Used $dalvikUsedMem, available $dalvikFreeMem"
    } catch (e: Exception) {
        e.printStackTrace()
        // -1 marks the used value as unknown in the returned text.
        dalvikUsedMem = -1
        return "Used $dalvikUsedMem, available $dalvikFreeMem"
    }
}


/**
 * A single ping with a one-packet count; exit code 0 means a reply came back. Any failure to start
 * or wait on the process gives false. waitFor blocks the calling thread until ping exits.
 */
suspend inline fun isOnline(site: String = "www.google.com"): Boolean {
    val runtime = Runtime.getRuntime()
    try {
        val ipProcess = runtime.exec("ping -c 1 $site")
        val exitValue = ipProcess.waitFor()
        return exitValue == 0
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}


/**
 * Returns the process exit code. The single-string form of exec splits the command on whitespace,
 * so quoted arguments are not grouped.
 */
suspend inline fun execCommand(cmd : String) : Int {
    val process = Runtime.getRuntime().exec(cmd)
    return process.waitFor()
}

/**
 * Only standard output is read, to its end, and the reader closed. Standard error is ignored.
 */
suspend inline fun execBufferedCommand(cmds : Array<String>) : String {
    // The array form passes each element as one argument with no whitespace splitting.
    val process = Runtime.getRuntime().exec(cmds)
   return BufferedReader(
        InputStreamReader(process.getInputStream())
    ).use { it.readText() }
}

/**
 * Only one directory level is created, because mkdir is used; if the parent of publicFolder is
 * missing, mkdir fails and the directory is treated as absent. An existing file is returned
 * untouched, never truncated.
 */
suspend inline fun createFileOrGetExisting(
    publicFolder: String,
    fileName: String,
    logTag: String
): File? {
    var dirFile: File? = null
    try {
        dirFile = Environment.getExternalStorageDirectory()
        dirFile = File(dirFile, publicFolder)
        if (!dirFile.exists()) {
            Log.d(logTag, "$publicFolder doesn't exits, creating")
            val createDirResult = dirFile.mkdir()
            Log.d(logTag, "directory created $createDirResult")
            if (!createDirResult) {
                dirFile = null
            }
        }
    } catch (ex: Exception) {
        Log.e(
            logTag, "error ${ex.message},\n" + StringBuilder("").apply {
                ex.stackTrace.indices.forEach { idx ->
                    append("\tat ${ex.stackTrace[idx]}\n")
                }
            }
        )
        dirFile = null
    }
    try {
        // a missing directory leaves the file name relative to the working directory
        val file = File(dirFile, fileName)
        if (!file.exists()) {
            // createNewFile returns false if the file appeared after the exists check, and that
            // case yields null.
            val res = file.createNewFile()
            Log.d(logTag, "file created $res")

            if (!res) {
                return null
            }
        }
        return file
    } catch (ex: Exception) {
        Log.e(
            logTag, "error ${ex.message},\n" + StringBuilder("").apply {
                ex.stackTrace.indices.forEach { idx ->
                    append("\tat ${ex.stackTrace[idx]}\n")
                }
            }
        )
    }
    return null
}

/**
 * Returns the file only when both the folder and the file already exist; nothing is created.
 */
suspend inline fun getExistingFile(
    publicFolder: String,
    fileName: String,
    logTag: String
): File? {
    try {
        var dirFile: File? = Environment.getExternalStorageDirectory()
        dirFile = File(dirFile, publicFolder)
        if (!dirFile.exists()) {
            return null
        }
        val file = File(dirFile, fileName)
        if (!file.exists()) {
            return null
        }
        return file
    } catch (ex: Exception) {
        Log.e(
            logTag, "error ${ex.message},\n" + StringBuilder("").apply {
                ex.stackTrace.indices.forEach { idx ->
                    append("\tat ${ex.stackTrace[idx]}\n")
                }
            }
        )
    }
    return null
}

/**
 * filepath is taken relative to the external storage root and may name a file or a directory;
 * either is returned if it exists.
 */
suspend inline fun getExistingFile(
    filepath: String,
    logTag: String
): File? {
    try {
        var dirFile: File? = Environment.getExternalStorageDirectory()
        dirFile = File(dirFile, filepath)
        if (!dirFile.exists()) {
            return null
        }
        return dirFile
    } catch (ex: Exception) {
        Log.e(
            logTag, "error ${ex.message},\n" + StringBuilder("").apply {
                ex.stackTrace.indices.forEach { idx ->
                    append("\tat ${ex.stackTrace[idx]}\n")
                }
            }
        )
    }
    return null
}

/**
 * Returns the existing directory or a newly created one; a failed mkdir or an exception gives
 * null.
 */
suspend inline fun createDirectory(
    publicFolder: String,
    logTag: String
): File? {
    try {
        var dirFile: File? = Environment.getExternalStorageDirectory()
        dirFile = File(dirFile, publicFolder)
        if (!dirFile.exists()) {
            Log.d(logTag, "$publicFolder doesn't exits, creating")
            val createDirResult = dirFile.mkdir()
            Log.d(logTag, "directory created $createDirResult")
            if (!createDirResult) {
                dirFile = null
            }
        }
        return dirFile
    } catch (ex: Exception) {
        Log.e(
            logTag, "error ${ex.message},\n" + StringBuilder("").apply {
                ex.stackTrace.indices.forEach { idx ->
                    append("\tat ${ex.stackTrace[idx]}\n")
                }
            }
        )
    }
    return null
}

/**
 * Existence is the only check, so a plain file with this name is returned too.
 */
suspend inline fun getExistingDirectory(
    publicFolder: String,
    logTag: String
): File? {
    try {
        var dirFile: File? = Environment.getExternalStorageDirectory()
        dirFile = File(dirFile, publicFolder)
        if (!dirFile.exists()) {
            return null
        }
        return dirFile
    } catch (ex: Exception) {
        Log.e(
            logTag, "error ${ex.message},\n" + StringBuilder("").apply {
                ex.stackTrace.indices.forEach { idx ->
                    append("\tat ${ex.stackTrace[idx]}\n")
                }
            }
        )
    }
    return null
}
/**
 * Returns 0 for null or missing input and the file length for a plain file. For a directory it
 * walks the tree breadth-first with a queue, adding the length value of every entry,
 * subdirectories included, and queuing subdirectories. Unreadable directories give null from
 * listFiles and are skipped.
 */
fun getFileSize(file: File?): Long {
    var size: Long = 0

    file?.also { f ->
        if (f.exists()){
            if (f.isDirectory) {
                val fileList = LinkedList<File>()
                fileList.add(f)
                while (fileList.isNotEmpty()) {
                    val newf = fileList.removeAt(0)
                    if (!newf.exists())
                        continue

                    val list: Array<File>? = newf.listFiles()
                    if (!list.isNullOrEmpty()) {
                        list.forEach { listedFile ->
                            size += listedFile.length()
                            if (listedFile.isDirectory)
                                fileList.add(listedFile)
                        }
                    }
                }
            } else {
                return f.length()
            }
        }
    }
    return size
}



/**
 * An empty tag leaves everything unchanged. Otherwise the process-wide default Locale and the
 * context's resource configuration are both switched, so later resource lookups through this
 * context use the new language.
 */
fun changeLanguage(context: Context, lang: String) {
    if ("" == lang)
        return

    val config: Configuration = context.getResources().getConfiguration()
    val locale = Locale(lang)
    Locale.setDefault(locale)
    config.setLocale(locale)
    context.getResources().updateConfiguration(
        config,
        context.getResources()
            .getDisplayMetrics()
    )
}
/**
 * Reads the first locale of the context's current configuration and returns its language code
 * only, without any region.
 */
fun getCurrentLanguage(app: Context): String {

    return ConfigurationCompat.getLocales(
        app.getResources().getConfiguration()
    ).get(0).language

}

/**
 * Returns true only when every entry was written and the stream closed; any exception, including a
 * source path with no parent, is printed and gives false.
 */
suspend fun zipFileAtPath(sourcePath: String, toLocation: String): Boolean {
    val BUFFER = 2048
    val sourceFile = File(sourcePath)
    // Closed in finally, so a failure part way leaves no stream open.
    var out: ZipOutputStream? = null
    try {
        var origin: BufferedInputStream
        val dest = FileOutputStream(toLocation)
        out = ZipOutputStream(
            BufferedOutputStream(
                dest
            )
        )
        // For sourcePath "/sdcard/logs", the parent "/sdcard" has length 7, so the offset is 8 and
        // "/sdcard/logs/a.txt" becomes the entry "logs/a.txt", keeping the folder name as the top
        // level.
        if (sourceFile.isDirectory) {
            // The separator after the parent is left out too, so entries are relative paths.
            zipSubFolder(
                out, sourceFile, sourceFile.parent!!.length + 1
            )
        } else {
            // A single file becomes one entry named after its last path component, with no folder
            // prefix.
            val data = ByteArray(BUFFER)
            val fi = FileInputStream(sourcePath)
            origin = BufferedInputStream(
                fi, BUFFER
            )
            try {
                val entry = ZipEntry(getLastPathComponent(sourcePath))
                entry.time = sourceFile.lastModified() // to keep modification time after unzipping
                out.putNextEntry(entry)
                var count: Int
                // read returns -1 at end of stream; each chunk of up to 2048 bytes is copied with
                // its actual count.
                while (origin.read(data, 0, BUFFER).also { count = it } != -1) {
                    out.write(data, 0, count)
                }
            } finally {
                origin.close()
            }
        }
        out.close()
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    } finally {
        // A second close after a failed one may throw again: the result stays false.
        runCatching { out?.close() }
    }
    return true
}

/**
 * Depth-first recursion; only files become entries, so empty directories leave nothing in the
 * archive. listFiles returning null throws here, and the exception propagates to zipFileAtPath,
 * which returns false.
 */
@Throws(IOException::class)
private fun zipSubFolder(
    out: ZipOutputStream,
    folder: File,
    basePathLength: Int
) {
    val BUFFER = 2048
    val fileList = folder.listFiles()
    var origin: BufferedInputStream? = null
    for (file in fileList!!) {
        if (file.isDirectory) {
            zipSubFolder(
                out,
                file,
                basePathLength
            )
        } else {
            val unmodifiedFilePath = file.path
            // Cutting basePathLength characters relies on every path under the folder starting
            // with the same prefix as the top-level source path.
            val relativePath = unmodifiedFilePath
                .substring(
                    basePathLength
                )
            val data = ByteArray(BUFFER)
            val fi = FileInputStream(unmodifiedFilePath)
            origin = BufferedInputStream(
                fi, BUFFER
            )
            try {
                val entry = ZipEntry(relativePath)
                entry.time = file.lastModified() // to keep modification time after unzipping
                out.putNextEntry(entry)
                var count: Int
                while (origin.read(
                        data, 0,
                        BUFFER
                    )
                        .also { count = it } != -1
                ) {
                    out.write(data, 0, count)
                }
            } finally {
                origin.close()
            }
        }
    }
}

/**
 * Gets the last path component
 *
 * @return Last path component
 */
private fun getLastPathComponent(filePath: String): String? {
    // Splits on "/" only, so "/sdcard/x.log" gives "x.log".
    val segments =
        filePath.split("/".toRegex()).toTypedArray()
    if (segments.isEmpty()) return ""
    return segments[segments.size - 1]
}


fun shareFileIntent(filepath : String, subject : String, chooser : String, ctx : Context) {
try {
    val file =  File(filepath)
    // The authority is the package name plus ".fileprovider"; getUriForFile throws if no provider
    // with that authority is configured or if the file lies outside its paths, and that failure
    // shows the toast below.
    val fileUri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
    val shareIntent: Intent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    // The MIME type is always application/pdf, whatever the file is.
    shareIntent.type = "application/pdf"
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
    // Lets the app chosen from the chooser read the content URI without any storage permission.
    shareIntent.flags =
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    ctx.startActivity(Intent.createChooser(shareIntent, chooser))

} catch (ex : Exception) {
                    val toast = Toast.makeText(
                        ctx,
                        "Unable to share file, use file manager",
                        Toast.LENGTH_LONG
                    )
                    // text toasts have no view on newer Android versions
                    val toastView = toast.view

                    // Each styling step is null-safe, so where toast.view is null the toast is
                    // shown with default styling.
                    toastView?.background?.setTint(
                        ContextCompat.getColor(
                            ctx,
                            co.ixdarix.core.R.color.dark_bg
                        )
                    )
                    val text: TextView? =
                        toastView?.findViewById(android.R.id.message)
                    text?.setTextColor(
                        ContextCompat.getColor(
                            ctx,
                            co.ixdarix.core.R.color.white_text
                        )
                    )
                    text?.setBackgroundColor(
                        ContextCompat.getColor(
                            ctx,
                            co.ixdarix.core.R.color.fulltransparent
                        )
                    )
                    toast.show()
}
}
