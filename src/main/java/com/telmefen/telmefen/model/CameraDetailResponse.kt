/*
 * Holds a camera's name, raw position list, optional creatTime and optional comments.
 */
package com.telmefen.telmefen.model

data class CameraDetailResponse(
    val cameraName: String,
    val creatTime: String?,
    val position: List<Double>,
    val comments: List<CameraComment>?
)
