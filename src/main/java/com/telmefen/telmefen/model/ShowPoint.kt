/*
 * Describes a named map point and derives from it a display time, a camera category and a map
 * coordinate.
 */
package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng

data class ShowPoint(
    val id: Int,
    val name: String,
    /** [经度, 纬度] */
    val position: List<Double>? = null,
    val time: String? = null,
    val aa: String? = null,
    val href: String? = null,
    val edittime: String? = null
) {
    val displayTime: String get() = time ?: ""

    /**
     * Checks run top to bottom, so a name containing both 已废弃 and 六环外 yields DISCARD.
     */
    val cameraType: CameraType get() = when {
        name.contains("已废弃") -> CameraType.DISCARD
        name.contains("六环外") -> CameraType.SIX_RING_OUT
        name.contains("二环内") -> CameraType.TWO_RING_IN
        else -> CameraType.SIX_RING_IN
    }

    /** position 经度在前、纬度在后，地图用 LatLng(lat, lng) */
    fun getCoordinate(): LatLng {
        return if (position != null && position.size >= 2) {
            LatLng(position[1], position[0])
        } else {
            // A null position or one with fewer than two values falls back to this fixed
            // coordinate.
            LatLng(39.9, 116.4)
        }
    }
}
