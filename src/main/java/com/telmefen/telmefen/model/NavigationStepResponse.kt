package com.telmefen.telmefen.model

import com.google.gson.annotations.SerializedName

/**
 * 导航步骤响应数据类
 * 用于接收 API 响应，各字段都可能缺失或为 null
 */
data class NavigationStepResponse(
    val instruction: String?,
    val road: String?,
    val distance: Any?,  // 可能是数字或字符串
    val action: String?,
    @SerializedName("assistant_action")
    val assistantAction: String?,  // 可能为 null
    val polyline: String?,  // API 可能缺少此字段
    val tolls: String?
)
