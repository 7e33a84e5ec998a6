/*
 * Carries a token check reply. Gson maps the snake_case JSON keys through @SerializedName, and
 * every field except success may be null.
 */
package com.telmefen.telmefen.model

import com.google.gson.annotations.SerializedName

data class TokenValidateResult(
    val success: Boolean,
    val valid: Boolean?,
    @SerializedName("user_id") val userId: String?,
    @SerializedName("is_vip") val isVip: Boolean?,
    @SerializedName("vip_deadline") val vipDeadline: Any?,
    @SerializedName("avatar_url") val avatarUrl: String?,
    val nickname: String?,
    val error: String?
)
