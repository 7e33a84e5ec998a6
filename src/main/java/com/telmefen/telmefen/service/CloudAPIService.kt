/*
 * Sends each call's map body through post, which serializes it with gson, runs it on the IO
 * dispatcher through client and returns the raw text; the caller then parses that text into a
 * model class with the same gson. Route planning takes two steps: planRoute submits the request
 * and then polls for the result, and parseRoutePlanResponse turns that result into per-leg
 * coordinate lists and navigation steps. baseUrl is mutable and is read again on every request, so
 * changing it affects every later call.
 */
package com.telmefen.telmefen.service

import android.util.Log
import com.amap.api.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.telmefen.telmefen.model.AMapKeysResult
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.model.AppUpdateResult
import com.telmefen.telmefen.model.CameraDetailResponse
import com.telmefen.telmefen.model.CameraPoint
import com.telmefen.telmefen.model.LabelsDataResult
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.model.LoginCodeVerifyResult
import com.telmefen.telmefen.model.NavigationStep
import com.telmefen.telmefen.model.NavigationStepResponse
import com.telmefen.telmefen.model.NavigationStepResponseDeserializer
import com.telmefen.telmefen.model.ReviewModeResult
import com.telmefen.telmefen.model.RoutePlanResult
import com.telmefen.telmefen.model.RoutePlanResultDeserializer
import com.telmefen.telmefen.model.RoutePointResponse
import com.telmefen.telmefen.model.ShowPoint
import com.telmefen.telmefen.model.TokenValidateResult
import com.telmefen.telmefen.model.UserInfo
import com.telmefen.telmefen.model.UserInfoResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 云端接口服务（单例）
 * 所有请求都是 POST JSON：`$baseUrl/接口名`，请求体是 JSON 对象；
 * 网络错误、非 2xx 响应和空响应都抛出异常，由调用方捕获。
 */
class CloudAPIService private constructor() {

    /**
     * The lazy delegate creates the object on first access under its default synchronized mode,
     * and getInstance returns that same object.
     */
    companion object {
        private const val TAG = "CloudAPIService"

        /** 唯一实例，与 getInstance() 相同（JVM 上的 getter 另取名，避免与 getInstance() 重名） */
        @get:JvmName("sharedInstance")
        val instance: CloudAPIService by lazy { CloudAPIService() }

        fun getInstance(): CloudAPIService = instance
    }

    /**
     * 云端地址（不带结尾的 /），每个接口是它下面的一个路径。
     * 这是一个设置项：运行和测试时把它指向本机的替代服务器，
     * 例如 `CloudAPIService.instance.baseUrl = CloudServer.start()`（stubs/cloud）。
     */
    var baseUrl: String = "https://cloud.example"

    /** 注册了路线规划结果和导航步骤的反序列化器 */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(RoutePlanResult::class.java, RoutePlanResultDeserializer())
        .registerTypeAdapter(NavigationStepResponse::class.java, NavigationStepResponseDeserializer())
        .create()

    /**
     * A server slower than these limits, 15 s to connect or 30 s between reads, makes post throw.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * 构建 POST JSON 请求
     */
    fun createRequest(url: String, jsonBody: String): Request {
        // Request.Builder.url rejects a string that is not a valid http or https URL with
        // IllegalArgumentException.
        return Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(jsonMediaType))
            .build()
    }

    /**
     * POST 到 `$baseUrl/$path`，返回响应文本；失败时抛出异常
     */
    private suspend fun post(path: String, body: Map<String, Any?>): String = withContext(Dispatchers.IO) {
        // Because the path is joined to baseUrl with a slash, a baseUrl that ends in a slash
        // produces a double slash.
        val request = createRequest("$baseUrl/$path", gson.toJson(body))
        // use closes the response even when one of the checks below throws; the body is read
        // before the status check, and an error message carries only the status code.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (!response.isSuccessful) {
                throw Exception("服务器错误: ${response.code}")
            }
            // A 2xx reply with no body still fails, so every caller can parse a non-empty string.
            if (responseBody.isNullOrEmpty()) throw Exception("Empty response")
            // Only the first 200 characters reach the log.
            Log.d(TAG, "$path 响应: ${responseBody.take(200)}")
            responseBody
        }
    }

    /**
     * 检查审核模式，1 表示审核模式
     */
    suspend fun checkReviewMode(): Int {
        val result = gson.fromJson(post("getAndroidIfReview", emptyMap()), ReviewModeResult::class.java)
        // A reply without the field counts as 0, meaning not in review mode.
        return result.androidIfReview ?: 0
    }

    /**
     * 获取探头数据和新增提示点
     */
    suspend fun getLabelsData(openId: String): Pair<List<CameraPoint>, List<ShowPoint>> {
        val result = gson.fromJson(post("getLabelsData", mapOf("OPENID" to openId)), LabelsDataResult::class.java)
        // Missing lists come back empty, so callers never need a null check.
        return Pair(result.labelsData ?: emptyList(), result.showPoints ?: emptyList())
    }

    /**
     * 查询用户信息（VIPDeadline 可能是字符串、毫秒数或 {"$date": n}）
     */
    suspend fun getUserInfo(unionId: String): UserInfo {
        // Missing fields fall back to an empty userId and isVIP false; the deadline, whatever its
        // form, is handed to AppState.parseVipDeadline.
        val result = gson.fromJson(post("getUserInfo", mapOf("UNIONID" to unionId)), UserInfoResult::class.java)
        return UserInfo(
            userId = result.userId ?: "",
            isVIP = result.isVIP ?: false,
            vipDeadline = AppState.parseVipDeadline(result.vipDeadline),
            isNew = result.isNew
        )
    }

    /**
     * 校验动态码，成功时返回 token（绑定到该设备）和用户信息
     */
    suspend fun verifyLoginCode(code: String, deviceId: String, deviceName: String): LoginCodeVerifyResult {
        // The server expects these snake_case keys.
        val body = mapOf("code" to code, "device_id" to deviceId, "device_name" to deviceName)
        return gson.fromJson(post("verifyLoginCode", body), LoginCodeVerifyResult::class.java)
    }

    /**
     * 校验登录 token 是否仍对本设备有效
     */
    suspend fun validateToken(token: String, deviceId: String): TokenValidateResult {
        val body = mapOf("token" to token, "device_id" to deviceId)
        return gson.fromJson(post("validateToken", body), TokenValidateResult::class.java)
    }

    /**
     * 获取最新版本信息
     */
    suspend fun checkAppUpdate(): AppUpdateResult? {
        return gson.fromJson(post("checkAppUpdate", mapOf("platform" to "android")), AppUpdateResult::class.java)
    }

    /**
     * 获取探头详情和留言
     */
    suspend fun getCameraDetail(id: Int): CameraDetailResponse {
        return gson.fromJson(post("getCameraDetail", mapOf("id" to id)), CameraDetailResponse::class.java)
    }

    /**
     * 添加留言，返回更新后的详情
     */
    suspend fun addCameraComment(id: Int, nickname: String, content: String): CameraDetailResponse {
        val body = mapOf("id" to id, "nickname" to nickname, "content" to content)
        return gson.fromJson(post("addCameraComment", body), CameraDetailResponse::class.java)
    }

    /**
     * 获取高德 Key 列表
     */
    suspend fun getAMapKeys(): AMapKeysResult {
        return gson.fromJson(post("getAMapKeys", emptyMap()), AMapKeysResult::class.java)
    }

    /**
     * 提交路线规划，然后轮询结果（结果按 OPENID 存放在云端）
     */
    suspend fun planRoute(
        openId: String,
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        waypoints: List<LocationPoint>,
        licenseFlag: Int,
        routePreference: Int
    ): RoutePlanResult {
        // Gson serializes the LocationPoint objects and the waypoint list as nested JSON objects
        // and an array.
        val body = mapOf(
            "OPENID" to openId,
            "startPoint" to startPoint,
            "endPoint" to endPoint,
            "waypoints" to waypoints,
            "licenseFlag" to licenseFlag,
            "routePreference" to routePreference
        )
        // The reply text is ignored; a failure throws here, before any polling starts.
        post("planRouteios", body)
        Log.d(TAG, "规划请求已提交，开始轮询")
        // 6 次轮询，每次前等待 5 秒
        return pollPlanResult(6, openId)
    }

    /**
     * 解析规划结果：routePlanResponse 是每段一个点列表（经纬度可能是数字或字符串），
     * navigationSteps 转成 NavigationStep
     * @return (是否成功, 每段路线的点, 导航步骤)
     */
    fun parseRoutePlanResponse(result: RoutePlanResult): Triple<Boolean, List<List<LatLng>>, List<NavigationStep>> {
        // The TypeToken keeps the nested generic type, which a plain class literal would lose.
        val legsType = object : TypeToken<List<List<RoutePointResponse>>>() {}.type
        // routePlanResponse is turned back into a JSON tree and decoded again, so whatever shape
        // Gson first gave it becomes typed lists; when it is null the result has no legs.
        val legs: List<List<RoutePointResponse>> = result.routePlanResponse
            ?.let { gson.fromJson(gson.toJsonTree(it), legsType) } ?: emptyList()

        val routes = legs.map { leg ->
            leg.mapNotNull { point ->
                val lat = point.latitude.toString().toDoubleOrNull()
                val lng = point.longitude.toString().toDoubleOrNull()
                if (lat != null && lng != null) LatLng(lat, lng) else null
            }
        }

        // The distance is parsed to a double and then truncated, so "123.7" becomes 123 and an
        // unparsable value becomes 0; a missing polyline becomes an empty string.
        val steps = result.navigationSteps?.map { step ->
            NavigationStep(
                instruction = step.instruction,
                road = step.road,
                // 距离可能是数字或字符串（米）
                distance = step.distance.toString().toDoubleOrNull()?.toInt() ?: 0,
                action = step.action,
                assistantAction = step.assistantAction,
                polyline = step.polyline ?: "",
                tolls = step.tolls
            )
        } ?: emptyList()

        Log.d(TAG, "解析规划结果: ${routes.size} 段路线, ${steps.size} 个步骤")
        // The success flag is passed on as the server reported it, so it can be true while routes
        // or steps are empty.
        return Triple(result.isSuccessOnPlanRoute, routes, steps)
    }
}
