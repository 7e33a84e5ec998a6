/*
 * Holds a single nullable integer, androidIfOkv2, with no default.
 */
package com.telmefen.telmefen.model

data class AndroidVersionResult(
    val androidIfOkv2: Int?
)
