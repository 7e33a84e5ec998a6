/*
 * Mutable named place whose id defaults to a fresh random UUID string.
 */
package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng
import java.util.UUID

/**
 * 位置点数据类
 */
data class LocationPoint(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    var address: String,
    var latitude: Double,
    var longitude: Double
) {
    /**
     * Builds a new LatLng on each call from the current latitude and longitude.
     */
    fun getCoordinate(): LatLng = LatLng(latitude, longitude)
}
