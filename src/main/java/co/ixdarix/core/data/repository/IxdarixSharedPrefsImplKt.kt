package co.ixdarix.core.data.repository

/**
 * These strings are the persisted keys, so renaming one orphans values already saved under it.
 */
const val PREF_USER_TEAM_NAME = "user_team_name"
const val PREF_ACCESS_TOKEN = "access_token"
const val PREF_LOCALE = "PREF_LOCALE"
const val PREF_OAUTH = "PREF_OAUTH"
