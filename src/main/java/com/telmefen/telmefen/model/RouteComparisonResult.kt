/*
 * Holds the outcome of comparing an original point list against an SDK-planned route, and turns
 * those figures into a one-line status string.
 */
package com.telmefen.telmefen.model

/**
 * 路线比较结果
 */
data class RouteComparisonResult(
    val originalPointCount: Int,
    val sdkPointCount: Int,
    val sdkRouteLength: Int,
    val averageDeviation: Double,   // 平均偏离距离（米）
    val maxDeviation: Double,       // 最大偏离距离（米）
    val coverageRate: Double,       // 路线覆盖率（0-1）
    val isConsistent: Boolean,      // 路线是否一致
    val deviationPoints: List<DeviationPoint> // 偏离点列表
) {
    /**
     * 获取比较结果摘要
     */
    fun getSummary(): String {
        // Coverage is stored as a fraction and multiplied by 100 for display, so 0.9234 prints as
        // 92.3%; only the inconsistent branch adds the maximum deviation.
        return if (isConsistent) {
            "✅ 路线一致（覆盖率${String.format("%.1f", coverageRate * 100)}%，平均偏离${String.format("%.1f", averageDeviation)}米）"
        } else {
            "❌ 路线不一致（覆盖率${String.format("%.1f", coverageRate * 100)}%，平均偏离${String.format("%.1f", averageDeviation)}米，最大偏离${String.format("%.1f", maxDeviation)}米）"
        }
    }
}
