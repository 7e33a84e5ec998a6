package com.telmefen.telmefen.service

import com.telmefen.telmefen.model.NaviStatusInfo

/**
 * 导航服务委托
 * AMapNaviService 通过它把分段切换、导航信息、结束和错误通知给导航页面
 */
interface AMapNaviServiceDelegate {

    /**
     * 即将开始某个分段的导航（在该分段算路之前调用）
     * @param index 分段索引，从0开始
     * @param total 分段总数
     */
    fun onWillStartSegment(index: Int, total: Int)

    /**
     * 导航信息更新
     */
    fun onUpdateNaviInfo(info: NaviStatusInfo)

    /**
     * 全部分段导航完成
     */
    fun onFinishNavigation()

    /**
     * 算路失败等错误
     */
    fun onFailWithError(error: Exception)
}
