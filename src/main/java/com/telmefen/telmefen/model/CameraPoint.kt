/*
 * Models one camera point whose position list is longitude first, and derives a map coordinate and
 * a category from it.
 */
package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng

data class CameraPoint(
    val id: Int,                    // 编号
    val name: String,               // 点名
    val position: List<Double>,     // [lon, lat]
    val time: String? = null,       // 时间
    val aa: String? = null,         // aa 字段
    val href: String? = null,       // href
    val edittime: String? = null    // 编辑时间
) {
    // 获取坐标
    val coordinate: LatLng get() {
        // Lists with fewer than two entries, including empty, get the fixed default; extra entries
        // are ignored, e.g. [116.3, 39.9, 5.0] gives LatLng(39.9, 116.3).
        return if (position.size >= 2) {
            // position 是 [lon, lat]
            LatLng(position[1], position[0])
        } else {
            LatLng(39.9, 116.4) // 默认北京
        }
    }
    
    // 根据点名确定电子眼类型
    val cameraType: CameraType get() {
        // Order matters: a name containing both 已废弃 and 六环外 becomes DISCARD; unmatched names
        // become SIX_RING_IN.
        return when {
            name.contains("已废弃") -> CameraType.DISCARD
            name.contains("六环外") -> CameraType.SIX_RING_OUT
            name.contains("二环内") -> CameraType.TWO_RING_IN
            else -> CameraType.SIX_RING_IN
        }
    }
}
