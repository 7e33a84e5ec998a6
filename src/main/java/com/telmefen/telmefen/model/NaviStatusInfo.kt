/*
 * Holds navigation progress and turns remaining meters and seconds into Chinese display text.
 */
package com.telmefen.telmefen.model

/**
 * 导航状态信息
 */
data class NaviStatusInfo(
    val currentRoadName: String,
    val nextRoadName: String,
    val routeRemainDistance: Int,  // 米
    val routeRemainTime: Int,      // 秒
    val segmentRemainDistance: Int,
    val currentSegment: Int,
    val totalSegments: Int
) {
    fun getRemainDistanceText(): String {
        // At 1000 m or more, shows one-decimal kilometers, e.g. 2345 gives "2.3公里"; below that,
        // whole meters.
        return if (routeRemainDistance >= 1000) {
            "%.1f公里".format(routeRemainDistance / 1000.0)
        } else {
            "${routeRemainDistance}米"
        }
    }

    fun getRemainTimeText(): String {
        // Integer division drops leftover seconds: 3725 s gives 62 minutes, then "1小时2分钟"; 59 s
        // gives "0分钟".
        val minutes = routeRemainTime / 60
        return if (minutes >= 60) {
            val hours = minutes / 60
            val mins = minutes % 60
            "${hours}小时${mins}分钟"
        } else {
            "${minutes}分钟"
        }
    }
}
