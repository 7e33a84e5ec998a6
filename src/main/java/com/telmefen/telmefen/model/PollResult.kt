package com.telmefen.telmefen.model

/**
 * 轮询结果数据类
 * 包含路线结果和距离信息
 */
data class PollResult(
    val isSuccess: Boolean,
    val result: RoutePlanResult?,
    val distance: String?
)
