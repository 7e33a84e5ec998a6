/*
 * Suspend extension on CloudAPIService that switches to the IO dispatcher and yields a constant
 * answer.
 */
package com.telmefen.telmefen.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 是否打开苹果地图，目前固定返回 false
 */
internal suspend fun CloudAPIService.getIfOpenAppleMap(): Boolean = withContext(Dispatchers.IO) {

    false
}
