package com.telmefen.telmefen.model

import com.google.gson.annotations.SerializedName

/**
 * 路线规划结果
 */
data class RoutePlanResult(
    /**
     * 路线规划是否成功
     */
    val isSuccessOnPlanRoute: Boolean,
    
    /**
     * 路线规划原始数据
     */
    val routePlanResponse: Any?,
    
    /**
     * 导航步骤列表
     */
    val navigationSteps: List<NavigationStepResponse>?,
    
    /**
     * 是否可以使用百度 App
     */
    val canUseBaiDu: Boolean?,
    
    /**
     * iOS 应用唤醒信息（对应 JSON 字段 IOSURI）
     */
    @SerializedName("IOSURI")
    val iosUri: String?,
    
    /**
     * iOS 应用唤醒信息（对应 JSON 字段 IOSURI2）
     */
    @SerializedName("IOSURI2")
    val iosUri2: String?,
    
    /**
     * 每段路线规划是否成功
     */
    val isSuccessOnPlanRouteForEvery: List<Boolean>?,
    
    /**
     * 用时
     */
    val useTime: String?,
    
    /**
     * 距离
     */
    val distance: String?
)
