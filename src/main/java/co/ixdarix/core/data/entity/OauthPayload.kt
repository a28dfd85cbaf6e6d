/*
 * Carries credentials for a password-grant token request with fixed client fields; client_secret
 * comes from JniUtils each time an instance is built.
 */
package co.ixdarix.core.data.entity

import co.ixdarix.core.utils.JniUtils

class OauthPayload(
    var username: String,
    var password: String
) {
    val grant_type: String = "password"
    val client_id: String = "2"
    val client_secret: String = JniUtils().getClientDecoded()
}
