/*
 * Gson maps snake_case keys to fields via SerializedName; every field except success is nullable,
 * and vipDeadline and registrationDate are typed Any?, so their JSON shape is not fixed.
 */
package com.telmefen.telmefen.model

import com.google.gson.annotations.SerializedName

data class LoginCodeVerifyResult(
    val success: Boolean,
    val token: String?,
    @SerializedName("user_id")
    val userId: String?,
    val unionid: String?,
    @SerializedName("is_vip")
    val isVip: Boolean?,
    @SerializedName("vip_deadline")
    val vipDeadline: Any?,
    @SerializedName("avatar_url")
    val avatarUrl: String?,
    val nickname: String?,
    @SerializedName("registration_date")
    val registrationDate: Any?,
    val error: String?
)
