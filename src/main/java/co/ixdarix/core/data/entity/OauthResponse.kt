package co.ixdarix.core.data.entity

/**
 * Answer of oauth/token; only access_token is read.
 */
class OauthResponse {
    var access_token: String? = null
}
