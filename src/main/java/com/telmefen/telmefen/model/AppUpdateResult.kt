/*
 * Describes an update: version name and code, download URL, force flag, optional log.
 */
package com.telmefen.telmefen.model

data class AppUpdateResult(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val updateLog: String?
)
