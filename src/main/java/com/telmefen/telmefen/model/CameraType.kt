/*
 * Maps each camera category to an icon resource name and hex color; CameraPoint picks the category
 * from the point's name.
 */
package com.telmefen.telmefen.model

enum class CameraType(val iconName: String, val colorHex: String) {
    SIX_RING_IN("location_red", "#FF0000"),     // 六环内：红
    SIX_RING_OUT("location_blue", "#0000FF"),   // 六环外：蓝
    TWO_RING_IN("location_purple", "#800080"),   // 二环内：紫
    DISCARD("location_yellow", "#FFFF00")        // 已废弃：黄
}
