package com.telmefen.telmefen.service

// 路径缓存:Hash+途径点约束集合
data class RouteCache(
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double,
    val routeHash: String,
    val waypointConfig: String,
    val distanceThreshold: Int,
    val cachedAt: Long,
    val isConsistent: Boolean  // 标识缓存是否一致
)
