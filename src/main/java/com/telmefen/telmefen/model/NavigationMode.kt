package com.telmefen.telmefen.model

/**
 * 导航模式枚举
 */
enum class NavigationMode {
    /**
     * Reordering changes ordinal values; add new modes at the end.
     */
    SIMULATOR,      // 模拟导航
    REALTIME,       // 实时跟随导航
    AMAP_APP        // 高德App导航
}
