/*
 * Holds two nullable lists; Gson fills labelsData from the JSON key "LabelsData" via
 * SerializedName.
 */
package com.telmefen.telmefen.model

import com.google.gson.annotations.SerializedName

data class LabelsDataResult(
    @SerializedName("LabelsData")
    val labelsData: List<com.telmefen.telmefen.model.CameraPoint>?,
    val showPoints: List<com.telmefen.telmefen.model.ShowPoint>?
)
