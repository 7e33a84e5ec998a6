package com.telmefen.telmefen.model

/**
 * 审核模式结果数据类
 */
data class ReviewModeResult(
    val androidIfReview: Int?
)
