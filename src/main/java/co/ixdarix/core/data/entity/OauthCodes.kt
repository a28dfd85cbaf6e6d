/*
 * Holds a sign-in's challenge, verifier and authorization code; each starts null and can be set
 * later.
 */
package co.ixdarix.core.data.entity

data class OauthCodes(
    var challenge: String? = null,
    var verifier: String? = null,
    var authCode: String? = null,
) {
    override fun toString(): String {
        return "challenge=${this.challenge}; \t verifier=${this.verifier}; authCode=${this.authCode}"
    }
}
