/*
 * Holds a key-list response, defaulting to false, an empty list and zeros.
 */
package com.telmefen.telmefen.model

data class AMapKeysResult(
    val success: Boolean = false,
    val keys: List<String> = emptyList(),
    val count: Int = 0,
    val timestamp: Long = 0L
)
