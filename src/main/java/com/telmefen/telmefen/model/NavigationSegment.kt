package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng

/**
 * 导航分段数据类
 * 表示导航路径中的一个分段，包含起点、终点和途经点
 */
data class NavigationSegment(
    val index: Int,              // 分段索引
    val startPoint: LatLng,       // 分段起点
    val endPoint: LatLng,         // 分段终点
    val waypoints: List<LatLng>   // 途经点
)
