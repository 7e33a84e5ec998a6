/*
 * Holds a user's id and VIP flag, with the deadline typed as Date.
 */
package com.telmefen.telmefen.model

import java.util.Date

data class UserInfo(
    val userId: String,
    val isVIP: Boolean,
    val vipDeadline: Date? = null,
    val isNew: Boolean? = null
)
