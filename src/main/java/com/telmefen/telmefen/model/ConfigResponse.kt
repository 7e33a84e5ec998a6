/*
 * Carries one nullable Int, showAppleMap, so callers must handle null.
 */
package com.telmefen.telmefen.model

data class ConfigResponse(
    val showAppleMap: Int?,
)
