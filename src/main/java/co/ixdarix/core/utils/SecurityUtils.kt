package co.ixdarix.core.utils

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * URL_SAFE swaps '+' and '/' for '-' and '_', and NO_PADDING with NO_WRAP drops '=' and line
 * breaks, so the output can go straight into a URL.
 */
private const val PKCE_BASE64_ENCODE_SETTINGS: Int = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE

//512 bit
private const val DEFAULT_CODE_VERIFIER_ENTROPY: Int = 64

/**
 * We are following the specification for PKCE
 */
fun generateCodeVerifier(): String {
    // DEFAULT_CODE_VERIFIER_ENTROPY is specified in bytes
    val randomBytes = ByteArray(DEFAULT_CODE_VERIFIER_ENTROPY)
    val secureRandom = SecureRandom()
    secureRandom.nextBytes(randomBytes)
    // 64 random bytes encode to 86 characters, inside the 43 to 128 character length PKCE allows
    // for a verifier.
    return Base64.encodeToString(randomBytes, PKCE_BASE64_ENCODE_SETTINGS)
}

@Throws(NoSuchAlgorithmException::class)
fun generateCodeChallenge256(codeVerifier: String) : String {
    // The verifier uses only ASCII characters, so ISO_8859_1 turns each character into exactly one
    // byte.
    val bytes = codeVerifier.toByteArray(Charset.forName("ISO_8859_1"))
    val messageDigest = MessageDigest.getInstance("SHA-256")
    messageDigest.update(bytes, 0, bytes.size)
    val digestValue = messageDigest.digest()

    // encode as URL-safe Base64 with no padding and no wrapping
    return Base64.encodeToString(digestValue, PKCE_BASE64_ENCODE_SETTINGS)
}
