/*
 * Wraps a version string from a reply, which may be null.
 */
package com.telmefen.telmefen.model

data class VersionResult(
    val version: String?
)
