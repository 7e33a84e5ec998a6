/*
 * Records a waypoint coordinate and step index, plus candidate points and a changeable selected
 * index.
 */
package com.telmefen.telmefen.service

import com.amap.api.maps.model.LatLng

data class WaypointInfo(
    val coordinate: LatLng,
    val stepIndex: Int,
    var selectedPointIndex: Int,
    val availablePoints: List<LatLng>
)
