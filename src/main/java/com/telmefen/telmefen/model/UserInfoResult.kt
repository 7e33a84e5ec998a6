/*
 * Raw user reply. The VIPDeadline key maps to vipDeadline, which stays untyped as Any?.
 */
package com.telmefen.telmefen.model

import com.google.gson.annotations.SerializedName

data class UserInfoResult(
    val userId: String?,
    val isVIP: Boolean?,
    @SerializedName("VIPDeadline") val vipDeadline: Any?,
    val isNew: Boolean?
)
