/*
 * Debug helpers that print a flat list as a grid, format a throwable's stack frames and undo a few
 * escaped sequences.
 */
package co.ixdarix.core.utils

fun largeLog(tag: String, content: String, isError: Boolean = false) {
}

/**
 * Reads the list row by row and needs at least rows*cols elements; [1,2,3,4] with 2 and 2 prints
 * "1.0 2.0" and then "3.0 4.0".
 */
fun List<Double>.printAsMatrix(rows: Int, cols: Int) {
    var index = 0
    for (i in 0 until rows) {
        for (j in 0 until cols) {
            print(this[index++].toString() + " ")
        }
        println()
    }
}

fun Throwable.toStackString(): String {
    val logBuilder = StringBuilder("")
    for (element in stackTrace) {
        logBuilder.append("\tat " + element + "\n")
    }
    return logBuilder.toString()
}

fun String.replaceUnicodeEncodings(): String {
    // The named escapes are replaced first, then the last step removes every backslash still left.
    return this.replace("\\u003d", "=")
        .replace("\\u003D", "=")
        .replace("\\u003c", "<")
        .replace("\\u003C", "<")
        .replace("\\u003e", ">")
        .replace("\\u003E", ">")
        .replace("\\u0026", "&")
        .replace("\\u0027", "'")
        .replace("\\n", "\n")
        .replace("\\", "")
}
