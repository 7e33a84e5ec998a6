/*
 * Holds one comment's nickname, content and time as non-null strings.
 */
package com.telmefen.telmefen.model

data class CameraComment(
    val nickname: String,
    val content: String,
    val time: String
)
