/*
 * Keeps process-wide app state in one lazily created instance: the signed-in user's profile and
 * VIP status, camera and new-point data, and route-planning inputs and results. Each login path
 * writes the profile to LiveData and to the private "app_state" preferences, and checkLoginStatus
 * reads it back when the instance is built. Camera data is fetched at most once per date cycle,
 * meaning a Beijing-time day that starts at 02:00, and the same cycle decides whether the "newly
 * added" prompt is shown. Most setters assign LiveData.value, which LiveData only allows on the
 * main thread; loadCameraData uses postValue instead.
 */
package com.telmefen.telmefen.model

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.amap.api.maps.model.LatLng
import com.telmefen.telmefen.service.CloudAPIService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 全局应用状态管理类。
 * 使用 SharedPreferences 实现数据持久化。
 */
class AppState private constructor(context: Context) {

    /**
     * Holds the single shared instance and a deadline parser that needs no instance.
     */
    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance that another thread
         * has fully published.
         */
        @Volatile
        private var sharedInstance: AppState? = null

        /**
         * Double-checked locking: the fast path skips the lock once the instance exists. The
         * application context is stored so the singleton never holds on to an Activity.
         */
        fun getInstance(context: Context): AppState {
            return sharedInstance ?: synchronized(this) {
                if (sharedInstance == null) {
                    sharedInstance = AppState(context.applicationContext)
                }
                // Not null here, because the branch above assigned it while holding the same lock.
                sharedInstance!!
            }
        }

        /**
         * 解析 vipDeadline（可能是 String 或其他类型）
         */
        fun parseVipDeadline(value: Any?): Date? {
            // Accepts three shapes: an ISO-like string, a number of epoch milliseconds, or a map
            // whose "$date" entry is a number. Any other type, including null, gives null. For
            // example, the number 1500 becomes a Date 1.5 seconds after the epoch.
            return when (value) {
                is String -> {
                    // 尝试解析 ISO 8601 格式的日期字符串
                    try {
                        // A new formatter is built on each call because SimpleDateFormat keeps
                        // mutable state. This pattern needs exactly three fraction digits and a
                        // literal trailing Z.
                        val dateFormat = java.text.SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            Locale.getDefault()
                        )
                        // The Z is quoted, so it is matched as text and not as a zone; without
                        // this line the time would be read in the device's default zone.
                        dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
                        // parse only needs a valid prefix, so extra trailing text is ignored. A
                        // ParseException falls through to the second format.
                        dateFormat.parse(value)
                    } catch (e: Exception) {
                        // 如果解析失败，尝试其他格式
                        try {
                            // Second try: the same layout with no fractional seconds, also read as
                            // UTC.
                            val simpleFormat = java.text.SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                Locale.getDefault()
                            )
                            simpleFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
                            simpleFormat.parse(value)
                        } catch (e2: Exception) {
                            // If neither pattern matches, the result is null, which callers store
                            // as "no deadline".
                            null
                        }
                    }
                }
                is Number -> {
                    // 时间戳（毫秒）
                    val timestamp = value.toLong()
                    // Read as epoch milliseconds; a fractional Number is truncated by toLong.
                    Date(timestamp)
                }
                is Map<*, *> -> {
                    // 可能是 {"$date": timestamp} 形式的对象
                    val dateValue = value["\$date"]
                    // A "$date" value that is a string or is missing gives null, not a parse
                    // attempt.
                    if (dateValue is Number) {
                        Date(dateValue.toLong())
                    } else {
                        null
                    }
                }
                else -> null
            }
        }
    }

    /**
     * Backs the login fields, the token, the device id, the last camera-query time and the last
     * cycle the prompt was shown. Every write in this class uses apply(), so the disk write is
     * asynchronous.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_state", Context.MODE_PRIVATE)

    /** 北京时区 */
    private val beijingTimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    // 是否是审核模式
    private val _isReviewMode = MutableLiveData(false)
    /**
     * Held in memory only, so it is false again after each process start. loadCameraData reads it
     * to skip the network fetch.
     */
    val isReviewMode: LiveData<Boolean> = _isReviewMode

    // 是否已登录
    private val _isLoggedIn = MutableLiveData(false)
    val isLoggedIn: LiveData<Boolean> = _isLoggedIn

    // 用户ID
    private val _userId = MutableLiveData("")
    val userId: LiveData<String> = _userId

    // 是否是VIP用户
    private val _isVIP = MutableLiveData(false)
    val isVIP: LiveData<Boolean> = _isVIP

    // VIP截止日期
    private val _vipDeadline = MutableLiveData<Date?>(null)
    val vipDeadline: LiveData<Date?> = _vipDeadline

    // OpenID
    private val _openId = MutableLiveData("")
    val openId: LiveData<String> = _openId

    // 头像 URL
    private val _avatarUrl = MutableLiveData("")
    val avatarUrl: LiveData<String> = _avatarUrl

    // 用户昵称
    private val _nickname = MutableLiveData("")
    val nickname: LiveData<String> = _nickname

    // 上次获取用户信息的时间（用于判断是否需要重新获取）
    private var lastUserInfoQueryTime: Date? = null

    // 探头列表
    private val _cameraList = MutableLiveData<List<CameraPoint>>(emptyList())
    val cameraList: LiveData<List<CameraPoint>> = _cameraList

    // 新增提示点列表
    private val _showPoints = MutableLiveData<List<ShowPoint>>(emptyList())
    val showPoints: LiveData<List<ShowPoint>> = _showPoints

    // 探头数据是否已加载
    private val _isCameraDataLoaded = MutableLiveData(false)
    /**
     * Set true after a failed fetch and in review mode as well, so it means the load attempt
     * finished, not that it succeeded.
     */
    val isCameraDataLoaded: LiveData<Boolean> = _isCameraDataLoaded

    // 探头数据是否正在加载（防止重复调用）
    private val _isCameraDataLoading = MutableLiveData(false)
    /**
     * Guard read at the start of loadCameraData and cleared in its finally block.
     */
    val isCameraDataLoading: LiveData<Boolean> = _isCameraDataLoading

    // 是否弹出苹果地图导航提示
    private val _showAppleMapNavigation = MutableLiveData(false)
    val showAppleMapNavigation: LiveData<Boolean> = _showAppleMapNavigation

    // 是否显示"今日新增"弹窗
    private val _shouldShowNewlyAddedToday = MutableLiveData(false)
    /**
     * Raised by loadCameraData and lowered by markNewlyAddedShown.
     */
    val shouldShowNewlyAddedToday: LiveData<Boolean> = _shouldShowNewlyAddedToday

    /**
     * 是否是应用冷启动
     * 冷启动时为true，表示应用刚启动
     * Activity在销毁/重建时，由于这是实例变量，重建后会保持原值
     */
    private var _isColdLaunch = true
    /**
     * Not persisted, so every new process starts with it true. It turns false only through
     * markColdLaunchShown, which markNewlyAddedShown also calls.
     */
    val isColdLaunch: Boolean
        get() = _isColdLaunch

    // 起点
    private val _startPoint = MutableLiveData<LocationPoint?>(null)
    val startPoint: LiveData<LocationPoint?> = _startPoint

    // 终点
    private val _endPoint = MutableLiveData<LocationPoint?>(null)
    val endPoint: LiveData<LocationPoint?> = _endPoint

    // 途经点
    private val _waypoints = MutableLiveData<List<LocationPoint>>(mutableListOf())
    /**
     * Exposed as a read-only List. addWaypoint and removeWaypoint copy it and assign a new list
     * instead of changing it in place.
     */
    val waypoints: LiveData<List<LocationPoint>> = _waypoints

    // 路线数据
    // 这是解码后的 List<List<LatLng>>，每个元素是一段路线的坐标点列表
    private val _routePlanResponse = MutableLiveData<List<List<LatLng>>>(emptyList())
    /**
     * Each inner list is one planned segment. isSuccessOnPlanRouteForEvery is filled to match it
     * index by index when the server sends no per-segment flags.
     */
    val routePlanResponse: LiveData<List<List<LatLng>>> = _routePlanResponse

    // 导航步骤列表
    private val _navigationSteps = MutableLiveData<List<NavigationStep>>(emptyList())
    val navigationSteps: LiveData<List<NavigationStep>> = _navigationSteps

    // 规划结果
    private val _isSuccessOnPlanRoute = MutableLiveData(false)
    val isSuccessOnPlanRoute: LiveData<Boolean> = _isSuccessOnPlanRoute

    // 每段路线规划结果
    private val _isSuccessOnPlanRouteForEvery = MutableLiveData<List<Boolean>?>(null)
    /**
     * Null means there is no route data at all, which is different from an empty list.
     */
    val isSuccessOnPlanRouteForEvery: LiveData<List<Boolean>?> = _isSuccessOnPlanRouteForEvery

    // 欢迎消息
    private val _welcomeMessage = MutableLiveData("")
    val welcomeMessage: LiveData<String> = _welcomeMessage

    // 规划距离
    private val _allDistance = MutableLiveData("")
    val allDistance: LiveData<String> = _allDistance

    // 规划时间
    private val _useTime = MutableLiveData("")
    val useTime: LiveData<String> = _useTime

    // 是否已规划路线
    private val _hasPlannedRoute = MutableLiveData(false)
    val hasPlannedRoute: LiveData<Boolean> = _hasPlannedRoute

    // 是否正在导航中
    private val _isNavigating = MutableLiveData(false)
    val isNavigating: LiveData<Boolean> = _isNavigating

    // 路线更新触发器（用于触发地图路线重新绘制）
    private val _routeUpdateTrigger = MutableLiveData(0)
    /**
     * A counter raised by one on every route result, so observers get a redraw signal separate
     * from the data fields.
     */
    val routeUpdateTrigger: LiveData<Int> = _routeUpdateTrigger

    // 当前持有证件
    private val _currentHoldingLicence = MutableLiveData("无任何证件")
    val currentHoldingLicence: LiveData<String> = _currentHoldingLicence

    // 当前持有证件数值
    private val _currentHoldingLicenceValue = MutableLiveData(1)
    /**
     * Numeric twin of currentHoldingLicence. The two are meant to change together through
     * setCurrentHoldingLicence.
     */
    val currentHoldingLicenceValue: LiveData<Int> = _currentHoldingLicenceValue

    // 当前路线偏好
    private val _currentPreference = MutableLiveData("速度最快")
    val currentPreference: LiveData<String> = _currentPreference

    // 当前路线偏好数值
    private val _currentPreferenceValue = MutableLiveData(1)
    /**
     * Numeric twin of currentPreference, set together with it in setCurrentPreference.
     */
    val currentPreferenceValue: LiveData<Int> = _currentPreferenceValue

    // 路线颜色
    val lineColor: String = "#3399FF"

    // 路线颜色（失败状态）
    val lineColorFail: String = "#FF6600"

    // 边框颜色
    val borderColor: String = "#434343"

    /**
     * Runs once per process, since the constructor is only reached through getInstance. It
     * restores any persisted login before the first observer attaches.
     */
    init {
        // 初始化时检查登录状态
        checkLoginStatus()
        // 重置 Apple Map 导航提示状态
        _showAppleMapNavigation.value = false
    }

    /**
     * 获取或生成设备ID
     */
    fun getDeviceId(): String {
        // An empty stored id counts as missing. A random UUID is created once and kept; logout
        // does not remove "device_id", so the id lasts across sign-outs.
        var deviceId = prefs.getString("device_id", null)
        if (deviceId.isNullOrEmpty()) {
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
            Log.d("AppState", "生成新的设备ID: $deviceId")
        }
        // Smart-cast to non-null: either read as non-empty or just generated.
        return deviceId
    }

    /**
     * 获取设备名称
     */
    fun getDeviceName(): String {
        // Built from the build constants on each call and never stored.
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * 获取保存的登录token
     */
    fun getLoginToken(): String? {
        // Null when the token was never saved or was removed by clearLoginToken or logout.
        return prefs.getString("login_token", null)
    }

    /**
     * 保存登录token
     */
    fun saveLoginToken(token: String) {
        prefs.edit().putString("login_token", token).apply()
        Log.d("AppState", "保存登录Token")
    }

    /**
     * 清除登录token
     */
    fun clearLoginToken() {
        prefs.edit().remove("login_token").apply()
        Log.d("AppState", "清除登录Token")
    }

    /**
     * 设置是否是动态码登录
     */
    fun setLoginByCode(byCode: Boolean) {
        // Read back by isLoginByCode. logout removes it, which makes it default to false.
        prefs.edit().putBoolean("login_by_code", byCode).apply()
    }

    /**
     * 获取是否是动态码登录
     */
    fun isLoginByCode(): Boolean {
        return prefs.getBoolean("login_by_code", false)
    }

    /**
     * 设置审核模式
     */
    fun setReviewMode(isReview: Boolean) {
        // Memory only: it is not written to preferences.
        _isReviewMode.value = isReview
    }

    /**
     * 标记冷启动已显示
     */
    fun markColdLaunchShown() {
        _isColdLaunch = false
    }

    /**
     * 设置起点
     */
    fun setStartPoint(point: LocationPoint?) {
        _startPoint.value = point
    }

    /**
     * 设置终点
     */
    fun setEndPoint(point: LocationPoint?) {
        _endPoint.value = point
    }

    /**
     * 设置途经点
     */
    fun setWaypoints(points: List<LocationPoint>) {
        _waypoints.value = points
    }

    /**
     * 添加途经点
     */
    fun addWaypoint(point: LocationPoint) {
        // Copy, append and reassign, so observers receive a new list object. A null current value
        // starts from an empty list.
        val current = _waypoints.value?.toMutableList() ?: mutableListOf()
        current.add(point)
        _waypoints.value = current
    }

    /**
     * 删除途经点
     */
    fun removeWaypoint(index: Int) {
        val current = _waypoints.value?.toMutableList() ?: mutableListOf()
        // An index outside 0 until size is ignored and no new value is emitted.
        if (index in 0 until current.size) {
            current.removeAt(index)
            _waypoints.value = current
        }
    }

    /**
     * 设置路线规划结果
     * @param isSuccess 是否成功
     * @param routes 解码后的路线点（每个元素是一段路线的坐标）
     * @param steps 导航步骤列表
     * @param everyResult 每段路线的规划状态（可为空）
     * @param distance 总距离
     * @param time 总时间
     * @param message 提示消息
     */
    fun updateRoutePlanResult(
        isSuccess: Boolean,
        routes: List<List<LatLng>>,
        steps: List<NavigationStep>,
        everyResult: List<Boolean>?,
        distance: String,
        time: String,
        message: String
    ) {
        android.util.Log.d("AppState", "┌─────────────────────────────────────────────────────────")
        android.util.Log.d("AppState", "│ 📊 updateRoutePlanResult 被调用")
        android.util.Log.d("AppState", "│ isSuccess=$isSuccess, routes数量=${routes.size}, steps数量=${steps.size}")
        if (steps.isNotEmpty()) {
            android.util.Log.d("AppState", "│ 第一个step: instruction='${steps.first().instruction}', polyline长度=${steps.first().polyline.length}")
        }
        android.util.Log.d("AppState", "└─────────────────────────────────────────────────────────")

        // Steps, per-segment flags and routes are all assigned before the trigger is raised, so an
        // observer reacting to the trigger already sees the complete result.
        _isSuccessOnPlanRoute.value = isSuccess
        _navigationSteps.value = steps

        // 确保 _isSuccessOnPlanRouteForEvery 被正确设置
        val finalEveryResult = when {
            // 如果后端返回了每段规划结果，使用后端的结果
            everyResult != null && everyResult.isNotEmpty() -> everyResult
            // 否则根据 routes 的数量生成全部为 true 或 false 的列表
            routes.isNotEmpty() -> List(routes.size) { isSuccess }
            // 如果完全没有数据，传 null
            else -> null
        }
        // Example: everyResult is empty, there are 3 routes and isSuccess is false, giving [false,
        // false, false]. With no flags and no routes the result is null. A non-empty server list
        // is used as given and is not checked against the route count.
        _isSuccessOnPlanRouteForEvery.value = finalEveryResult
        _routePlanResponse.value = routes

        android.util.Log.d("AppState", "📊 每段规划状态: $finalEveryResult (后端返回: ${everyResult != null})")

        _allDistance.value = distance
        _useTime.value = time
        _welcomeMessage.value = message
        // A failed plan also clears hasPlannedRoute, because it just copies isSuccess.
        _hasPlannedRoute.value = isSuccess

        // 触发路线重新绘制（确保地图上的路线会自动显示）
        val currentTrigger = _routeUpdateTrigger.value ?: 0
        // A null current value counts as 0, so the first result sets the counter to 1.
        _routeUpdateTrigger.value = currentTrigger + 1

        android.util.Log.d("AppState", "✅ _navigationSteps.value 已更新，当前数量: ${_navigationSteps.value?.size}")
    }

    /**
     * 设置导航状态
     */
    fun setNavigating(navigating: Boolean) {
        _isNavigating.value = navigating
    }

    // ==================== 证件和偏好管理 ====================

    /**
     * 设置当前持有证件
     * @param licence 证件名称
     * @param value 证件数值
     */
    fun setCurrentHoldingLicence(licence: String, value: Int) {
        _currentHoldingLicence.value = licence
        // Two separate assignments, so an observer of the name can run before the number has
        // changed.
        _currentHoldingLicenceValue.value = value
    }

    /**
     * 设置当前路线偏好
     * @param preference 偏好名称
     * @param value 偏好数值
     */
    fun setCurrentPreference(preference: String, value: Int) {
        _currentPreference.value = preference
        _currentPreferenceValue.value = value
    }

    // ==================== 新增提示弹窗管理 ====================

    /**
     * 标记新增提示弹窗已显示
     */
    fun markNewlyAddedShown() {
        // Stores the current cycle so hasShownNewlyAddedToday stays true until the next 02:00
        // Beijing boundary. It also clears the cold-launch flag, so a later loadCameraData in the
        // same process will not show the prompt again through the cold-launch path.
        _shouldShowNewlyAddedToday.value = false
        val currentDateCycle = getCurrentDateCycle()
        prefs.edit().putString("lastShownNewlyAddedCycle", currentDateCycle).apply()
        // 标记冷启动已显示
        markColdLaunchShown()
    }

    // ==================== 登录相关方法 ====================

    /**
     * 检查登录状态
     */
    private fun checkLoginStatus() {
        // A non-empty stored openId is the only test for "logged in". The other fields fall back
        // to empty or false when they are absent.
        val savedOpenId = prefs.getString("openId", null)
        if (!savedOpenId.isNullOrEmpty()) {
            _openId.value = savedOpenId
            _avatarUrl.value = prefs.getString("avatarUrl", "") ?: ""
            _nickname.value = prefs.getString("nickname", "") ?: ""
            _userId.value = prefs.getString("userId", "") ?: ""
            _isVIP.value = prefs.getBoolean("isVIP", false)

            // 0 is the "no deadline" sentinel, both here and in the two login writers.
            val savedDeadline = prefs.getLong("vipDeadline", 0)
            _vipDeadline.value = if (savedDeadline > 0) Date(savedDeadline) else null

            // 加载上次查询时间
            val savedQueryTime = prefs.getLong("lastUserInfoQueryTime", 0)
            lastUserInfoQueryTime = if (savedQueryTime > 0) Date(savedQueryTime) else null

            _isLoggedIn.value = true

            // 如果是测试账号，设置特殊的测试数据
            if (prefs.getBoolean("isTestAccount", false)) {
                val testUserId = "TEST-VIP-001"
                _userId.value = testUserId
                _isVIP.value = true
                val oneYearLater = Calendar.getInstance()
                oneYearLater.add(Calendar.YEAR, 1)
                _vipDeadline.value = oneYearLater.time
            }
        }
    }

    /**
     * 登录
     * @param openId 用户唯一标识
     * @param avatarUrl 头像 URL
     * @param nickname 用户昵称
     */
    fun login(openId: String, avatarUrl: String? = null, nickname: String? = null) {
        // A null avatar or nickname shows as empty right away, but any value stored earlier stays
        // in preferences, and checkLoginStatus would restore it on the next launch. userId and VIP
        // fields are left untouched.
        _openId.value = openId
        _avatarUrl.value = avatarUrl ?: ""
        _nickname.value = nickname ?: ""

        // 保存到 SharedPreferences
        val editor = prefs.edit()
        editor.putString("openId", openId)
        if (avatarUrl != null) editor.putString("avatarUrl", avatarUrl)
        if (nickname != null) editor.putString("nickname", nickname)
        editor.apply()

        _isLoggedIn.value = true
    }

    /**
     * 使用完整的用户信息登录
     */
    fun login(
        openId: String,
        nickname: String?,
        avatarUrl: String?,
        isVIP: Boolean,
        vipDeadline: Date?
    ) {
        // As in the short overload, a null nickname, avatar or deadline shows as empty or null now
        // but keeps any older stored value. userId is not changed.
        _openId.value = openId
        _nickname.value = nickname ?: ""
        _avatarUrl.value = avatarUrl ?: ""
        _isVIP.value = isVIP
        _vipDeadline.value = vipDeadline
        _isLoggedIn.value = true

        // 保存到 SharedPreferences
        val editor = prefs.edit()
        editor.putString("openId", openId)
        if (nickname != null) editor.putString("nickname", nickname)
        if (avatarUrl != null) editor.putString("avatarUrl", avatarUrl)
        editor.putBoolean("isVIP", isVIP)
        if (vipDeadline != null) {
            editor.putLong("vipDeadline", vipDeadline.time)
        }
        editor.apply()
    }

    /**
     * 使用测试账号登录
     */
    fun loginWithTestAccount() {
        // 使用固定的测试 openId（每次都相同）
        val testOpenId = "test_android_vip_user"
        // The test userId, VIP flag and deadline are set in memory only. On the next launch,
        // checkLoginStatus rebuilds them from the isTestAccount flag.
        val testNickname = "测试用户"

        _openId.value = testOpenId
        _nickname.value = testNickname
        _avatarUrl.value = ""
        _userId.value = "TEST-VIP-001"
        _isVIP.value = true

        val oneYearLater = Calendar.getInstance()
        oneYearLater.add(Calendar.YEAR, 1)
        _vipDeadline.value = oneYearLater.time

        _isLoggedIn.value = true

        // 保存到 SharedPreferences，标记为测试账号
        val editor = prefs.edit()
        editor.putString("openId", testOpenId)
        editor.putString("nickname", testNickname)
        editor.putBoolean("isTestAccount", true)
        // 注意：测试账号不保存 avatarUrl 和 userId，因为会特殊处理
        editor.apply()
    }

    /**
     * 检查是否是测试账号
     */
    fun isTestAccount(): Boolean {
        return prefs.getBoolean("isTestAccount", false)
    }

    /**
     * 退出
     */
    fun logout() {
        // Clears the profile, the token and the login-by-code flag. It keeps device_id,
        // lastCameraQueryDate and lastShownNewlyAddedCycle, and review mode is not reset.
        _openId.value = ""
        _userId.value = ""
        _isVIP.value = false
        _vipDeadline.value = null
        _avatarUrl.value = ""
        _nickname.value = ""
        _isLoggedIn.value = false
        lastUserInfoQueryTime = null

        // 清除 SharedPreferences
        val editor = prefs.edit()
        editor.remove("openId")
        editor.remove("avatarUrl")
        editor.remove("nickname")
        editor.remove("userId")
        editor.remove("isVIP")
        editor.remove("vipDeadline")
        editor.remove("lastUserInfoQueryTime")
        editor.remove("isTestAccount")
        editor.remove("login_token")
        editor.remove("login_by_code")
        editor.apply()
    }

    /**
     * 动态码登录成功
     */
    fun loginWithCode(
        userId: String,
        unionId: String?,
        token: String,
        nickname: String?,
        avatarUrl: String?,
        isVIP: Boolean,
        vipDeadline: Date?
    ) {
        // The unionId is stored as openId, so refreshUserInfo and loadCameraData later use it as
        // the user key.
        _userId.value = userId
        _openId.value = unionId ?: ""
        _nickname.value = nickname ?: ""
        _avatarUrl.value = avatarUrl ?: ""
        _isVIP.value = isVIP
        _vipDeadline.value = vipDeadline
        _isLoggedIn.value = true

        // 保存 token
        saveLoginToken(token)
        // These two helpers each commit their own edit, separate from the editor below.
        setLoginByCode(true)

        // 保存更多信息
        lastUserInfoQueryTime = Date()

        // 保存到 SharedPreferences
        val editor = prefs.edit()
        editor.putString("userId", userId)
        if (unionId != null) editor.putString("openId", unionId)
        if (nickname != null) editor.putString("nickname", nickname)
        if (avatarUrl != null) editor.putString("avatarUrl", avatarUrl)
        editor.putBoolean("isVIP", isVIP)
        if (vipDeadline != null) {
            editor.putLong("vipDeadline", vipDeadline.time)
        }
        // Persisting the query time lets shouldRefreshUserInfo respect the 12-hour window across
        // restarts.
        editor.putLong("lastUserInfoQueryTime", System.currentTimeMillis())
        editor.apply()

        android.util.Log.d("AppState", "动态码登录成功: userId=$userId, unionId=$unionId, isVIP=$isVIP")
    }

    /**
     * 动态码登录：向云端校验6位动态码（附带设备ID和设备名称），成功后记录登录
     * @return 成功为 Result.success，动态码错误或请求失败为 Result.failure
     */
    suspend fun loginWithCode(code: String): Result<Unit> {
        // Success needs result.success plus a non-null token and userId. Anything less returns a
        // failure carrying the server's error, or a default message. Thrown exceptions are
        // returned as failures, not rethrown.
        return try {
            val result = CloudAPIService.instance.verifyLoginCode(code, getDeviceId(), getDeviceName())
            if (result.success && result.token != null && result.userId != null) {
                // Named arguments select the seven-parameter overload above, which also saves the
                // token and persists the profile.
                loginWithCode(
                    userId = result.userId,
                    unionId = result.unionid,
                    token = result.token,
                    nickname = result.nickname,
                    avatarUrl = result.avatarUrl,
                    isVIP = result.isVip ?: false,
                    vipDeadline = parseVipDeadline(result.vipDeadline)
                )
                Result.success(Unit)
            } else {
                android.util.Log.d("AppState", "动态码校验失败: ${result.error}")
                Result.failure(Exception(result.error ?: "动态码错误"))
            }
        } catch (e: Exception) {
            android.util.Log.e("AppState", "动态码登录失败: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 验证token有效性
     * @return token是否有效
     */
    suspend fun validateLoginToken(): Boolean {
        // Without a saved token, it returns false without making a network call.
        val token = getLoginToken() ?: return false
        val deviceId = getDeviceId()

        return try {
            val result = CloudAPIService.instance.validateToken(token, deviceId)

            // Only non-null fields overwrite current values, and these updates are kept in memory;
            // preferences are not written here.
            if (result.success == true && result.valid == true) {
                // 更新用户信息
                result.userId?.let { _userId.value = it }
                result.isVip?.let { _isVIP.value = it }

                // 处理 vipDeadline（可能是 String 或其他类型）
                result.vipDeadline?.let { vipDeadlineValue ->
                    _vipDeadline.value = parseVipDeadline(vipDeadlineValue)
                }

                result.nickname?.let { _nickname.value = it }
                result.avatarUrl?.let { _avatarUrl.value = it }

                android.util.Log.d("AppState", "Token验证成功")
                true
            } else {
                android.util.Log.d("AppState", "Token无效: ${result.error}")
                // Token无效，清除登录状态
                logout()
                false
            }
        } catch (e: Exception) {
            // A network or parsing error returns true, so an existing session survives being
            // offline.
            android.util.Log.e("AppState", "验证Token失败: ${e.message}")
            // 出错时不清除登录状态
            true
        }
    }

    /**
     * 刷新用户信息
     */
    suspend fun refreshUserInfo() {
        // An empty openId returns early without touching lastUserInfoQueryTime, so
        // shouldRefreshUserInfo keeps returning true.
        try {
            // 使用 openId 作为 unionId 来查询用户信息
            val currentUnionId = _openId.value ?: ""

            if (currentUnionId.isEmpty()) {
                android.util.Log.w("AppState", "refreshUserInfo: unionId 为空，无法刷新")
                return
            }

            val userInfo = com.telmefen.telmefen.service.CloudAPIService.instance.getUserInfo(currentUnionId)

            // 在主线程更新 LiveData
            withContext(Dispatchers.Main) {
                // The LiveData writes and the preference save run together on the main dispatcher.
                _userId.value = userInfo.userId
                _isVIP.value = userInfo.isVIP
                _vipDeadline.value = userInfo.vipDeadline
                lastUserInfoQueryTime = Date()

                // 保存用户信息和查询时间到 SharedPreferences
                val editor = prefs.edit()
                editor.putString("userId", userInfo.userId)
                editor.putBoolean("isVIP", userInfo.isVIP)
                userInfo.vipDeadline?.let { editor.putLong("vipDeadline", it.time) }
                editor.putLong("lastUserInfoQueryTime", System.currentTimeMillis())
                editor.apply()
            }
        } catch (e: Exception) {
            // On failure, the query time is not updated, so the next shouldRefreshUserInfo check
            // asks for another refresh.
            android.util.Log.e("AppState", "refreshUserInfo 失败", e)
        }
    }

    /**
     * 检查用户信息是否需要重新获取
     * 12小时内只查询一次
     */
    fun shouldRefreshUserInfo(): Boolean {
        val lastQueryTime = lastUserInfoQueryTime ?: return true
        // 12 × 3600 × 1000 = 43,200,000 ms. A query made 11 hours ago gives false; one made
        // exactly 12 hours ago gives true.
        val twelveHoursMs = 12 * 3600 * 1000L
        val currentTime = System.currentTimeMillis()
        // If the clock has moved back before the last query, the difference is negative and the
        // result is false.
        return (currentTime - lastQueryTime.time) >= twelveHoursMs
    }

    /**
     * 刷新用户信息并返回当前 VIP 状态
     */
    suspend fun refreshUserInfoAndCheckVIP(): Boolean {
        // Because refreshUserInfo swallows its errors, a failed refresh returns the cached VIP
        // flag.
        refreshUserInfo()
        return _isVIP.value == true
    }

    // ==================== 探头和新增提示点数据管理 ====================

    /**
     * 加载探头数据
     * 避免重复调用，并采用每天刷新策略
     */
    suspend fun loadCameraData() {
        // 如果已经在加载中，直接返回
        if (_isCameraDataLoading.value == true) {
            // A second call made while a load is running returns at once, without a fetch.
            return
        }

        // 审核模式：跳过加载
        if (_isReviewMode.value == true) {
            android.util.Log.d("AppState", "审核模式，跳过加载探头数据")
            // In review mode the camera and point lists keep whatever they held before, and the
            // loaded flag is raised.
            _isCameraDataLoaded.postValue(true)
            return
        }

        // 检查是否需要刷新（每天刷新一次）
        val needsRefresh = needsRefreshCameraDataToday()

        // 如果已经加载过且今天不需要刷新，跳过
        if (_isCameraDataLoaded.value == true && !needsRefresh) {
            Log.d("AppState", "探头数据已加载且今天无需刷新，跳过请求")
            return
        }

        // From here on, the finally block lowers the loading flag on every exit path.
        _isCameraDataLoading.postValue(true)
        Log.d(
            "AppState",
            "开始加载探头数据（${if (needsRefresh) "新的一天" else "首次加载"}）..."
        )

        try {
            // 传递 openId
            val currentOpenId = _openId.value ?: ""
            Log.d("AppState", "当前 openId: $currentOpenId")

            // The pair holds the camera list first and the new points second.
            val result = CloudAPIService.instance.getLabelsData(currentOpenId)
            val cameras = result.first
            val points = result.second

            Log.d(
                "AppState",
                "获取到探头数据: ${cameras.size} 个探头, ${points.size} 个新增点"
            )

            _cameraList.postValue(cameras)
            _showPoints.postValue(points)
            _isCameraDataLoaded.postValue(true)

            // 保存最后查询日期
            prefs.edit().putLong("lastCameraQueryDate", System.currentTimeMillis()).apply()

            // 标记是否需要显示新增提示
            val shouldShowNewDay = needsRefresh && !hasShownNewlyAddedToday()
            // On a cold launch the prompt is raised whatever the cycle. Example: it is the first
            // load of a new cycle, but lastShownNewlyAddedCycle already equals the current cycle;
            // shouldShowNewDay is false, and only the cold-launch flag can raise the prompt.
            val shouldShowForColdLaunch = _isColdLaunch // 冷启动时总是显示
            if (shouldShowNewDay || shouldShowForColdLaunch) {
                _shouldShowNewlyAddedToday.postValue(true)
                if (shouldShowNewDay) {
                    Log.d("AppState", "📢 新的一天，将显示新增探头弹窗")
                }
                if (shouldShowForColdLaunch) {
                    Log.d("AppState", "📢 冷启动，将显示新增探头弹窗")
                }
            }

            Log.d(
                "AppState",
                "✅ 探头数据加载成功，共 ${cameras.size} 个探头，新增提示 ${points.size} 个"
            )
        } catch (e: CancellationException) {
            // 协程被取消，不需要记录错误，这是正常情况
            Log.d("AppState", "探头数据加载被取消（协程取消）")
        } catch (e: Exception) {
            // lastCameraQueryDate is not written on failure, so the next call sees a refresh is
            // needed and tries again.
            Log.e("AppState", "❌ 加载探头数据失败: ${e.message}", e)
            e.printStackTrace()
            // 失败时也标记为已加载，避免阻塞
            _isCameraDataLoaded.postValue(true)
        } finally {
            Log.d("AppState", "探头数据加载流程结束")
            // Runs after success, cancellation or failure alike, so the guard can never stay
            // raised.
            _isCameraDataLoading.postValue(false)
        }
    }

    /**
     * 获取当前日期周期
     * 从今天0点开始往前数2小时算作今天，即凌晨2点前仍算前一天
     * 例如：2025-10-27 01:00 属于 2025-10-26 的周期
     */
    private fun getCurrentDateCycle(): String {
        // Shifts Beijing time back two hours, then formats the date. Example: 01:30 becomes 23:30
        // of the previous day, giving the previous date, while 02:00 becomes 00:00 of the same
        // day.
        val calendar = Calendar.getInstance(beijingTimeZone)
        calendar.add(Calendar.HOUR_OF_DAY, -2)  // 往前减去2小时
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        dateFormat.timeZone = beijingTimeZone
        return dateFormat.format(calendar.time)
    }

    /**
     * 检查探头数据是否需要刷新（每天刷新一次）
     * 从今天0点开始往前数2小时算作今天，即凌晨2点前仍算前一天
     */
    private fun needsRefreshCameraDataToday(): Boolean {
        val lastQueryTime = prefs.getLong("lastCameraQueryDate", 0)
        if (lastQueryTime == 0L) {
            return true // 从未查询过，需要加载
        }

        // Example: a query at 23:00 and a check at 01:00 the next calendar day fall into the same
        // cycle, so there is no refresh; at 02:10 the cycles differ and a refresh follows.
        val lastDateCycle = getDateCycle(Date(lastQueryTime))
        val currentDateCycle = getCurrentDateCycle()

        return lastDateCycle != currentDateCycle
    }

    /**
     * 获取日期周期（从日期对象）
     * 从今天0点开始往前数2小时算作今天
     */
    private fun getDateCycle(date: Date): String {
        // Applies the same two-hour shift as getCurrentDateCycle, so stored and current times are
        // compared on one scale.
        val calendar = Calendar.getInstance(beijingTimeZone)
        calendar.time = date
        calendar.add(Calendar.HOUR_OF_DAY, -2)  // 往前减去2小时
        val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        dateFormat.timeZone = beijingTimeZone
        return dateFormat.format(calendar.time)
    }

    /**
     * 检查是否今天已显示过新增提示
     */
    private fun hasShownNewlyAddedToday(): Boolean {
        // The empty default never equals a formatted date, so a prompt never shown counts as not
        // shown this cycle.
        val lastShownCycle = prefs.getString("lastShownNewlyAddedCycle", "") ?: ""
        val currentCycle = getCurrentDateCycle()
        return lastShownCycle == currentCycle
    }

}
