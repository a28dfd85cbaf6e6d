/*
 * Loads the native library "keys" when the companion object is first initialized, and decodes each
 * Base64 string from its native functions into UTF-8 text.
 */
package co.ixdarix.core.utils

import android.util.Base64

class JniUtils {

    fun getClientDecoded(): String = String(Base64.decode(getClientEncoded(), Base64.DEFAULT), Charsets.UTF_8)

    fun getBtCharsDecoded(): String = String(Base64.decode(getBtCharsEncoded(), Base64.DEFAULT), Charsets.UTF_8)

    fun getMapboxDecoded(): String = String(Base64.decode(getMapboxPkEncoded(), Base64.DEFAULT), Charsets.UTF_8)

    private external fun getClientEncoded(): String
    private external fun getBtCharsEncoded(): String
    private external fun getMapboxPkEncoded(): String

    companion object {
        init {
            System.loadLibrary("keys")
        }
    }
}
