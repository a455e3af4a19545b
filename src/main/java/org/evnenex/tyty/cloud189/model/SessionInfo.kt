/*
 * Carries the session keys, secrets and tokens that Gson reads from JSON, in personal and family
 * pairs.
 */
package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

/**
 * Each value defaults to null when its key is absent.
 */
data class SessionInfo(
    @SerializedName("sessionKey") val sessionKey: String? = null,
    @SerializedName("sessionSecret") val sessionSecret: String? = null,
    @SerializedName("familySessionKey") val familySessionKey: String? = null,
    @SerializedName("familySessionSecret") val familySessionSecret: String? = null,
    @SerializedName("accessToken") val accessToken: String? = null,
    @SerializedName("refreshToken") val refreshToken: String? = null
)
