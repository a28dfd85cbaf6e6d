/*
 * Carries the fields for a PKCE authorization-code token exchange, with grant_type preset.
 */
package co.ixdarix.core.data.entity

data class OauthPayloadPKCE(
    val grant_type: String = "authorization_code",
    val client_id: Int,
    val redirect_uri: String,
    val code_verifier: String,
    val code: String,
)
