/*
 * Repeatedly posts the OPENID to the plan-result endpoint on the IO dispatcher, parses each reply
 * as a PollResult and returns the first usable result; a failed attempt is logged and the loop
 * moves on to the next one.
 */
package com.telmefen.telmefen.service

import android.util.Log

import com.telmefen.telmefen.model.PollResult
import com.telmefen.telmefen.model.RoutePlanResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 轮询获取规划结果
internal suspend fun CloudAPIService.pollPlanResult(maxRetries: Int, openId: String): RoutePlanResult = withContext(Dispatchers.IO) {
    Log.d("CloudAPI", "开始轮询获取规划结果，最多重试 $maxRetries 次")

    // With maxRetries 3 the loop waits at least 15 seconds in total before giving up, while zero
    // or a negative count goes straight to the timeout exception.
    repeat(maxRetries) { attempt ->
        // 每次请求前等待5秒
        delay(5000)

        Log.d("CloudAPI", "轮询第 ${attempt + 1} 次...")

        val url = "$baseUrl/getPlanResultios"

        val requestBody = mapOf("OPENID" to openId)

        try {
            val jsonBody = gson.toJson(requestBody)

            val request = createRequest(url, jsonBody)
            val response = client.newCall(request).execute()

            val responseBody = response.body?.string() ?: throw Exception("Empty response")

            Log.d("CloudAPI", "轮询响应: ${responseBody.take(200)}...")

            val pollResult = gson.fromJson(responseBody, PollResult::class.java)

            // A success flag with a null result counts as a miss, so polling continues.
            if (pollResult.isSuccess && pollResult.result != null) {
                // 成功获取到结果
                Log.d("CloudAPI", "轮询成功获取到结果")
                return@withContext pollResult.result

            }

        } catch (e: Exception) {
            Log.e("CloudAPI", "轮询第 ${attempt + 1} 次失败: ${e.message}")
            // 继续尝试
        }
    }

    // 重试次数用完
    throw Exception("请求超时，请稍后重试")
}
