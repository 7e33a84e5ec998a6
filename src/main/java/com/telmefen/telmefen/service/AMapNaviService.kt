/*
 * Checks whether the SDK's drive route follows the polyline of a given list of steps, and then
 * navigates along that route. preCalculateAndCompare picks waypoints from the step instructions
 * and groups them into segments of at most 16 waypoints. It asks the SDK to plan each segment in
 * turn. onCalculateRouteSuccess compares each returned path with its slice of the original
 * polyline and then plans the next segment, or calls finishPreCalculate. finishPreCalculate can
 * shift waypoint points, raise the distance threshold, fall back to the best consistent
 * configuration, or finish and cache the configuration in SharedPreferences. Every phase runs
 * through the one listener, so isPreCalculateMode and isNavigating decide what each SDK callback
 * does.
 */
package com.telmefen.telmefen.service

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.AMapCalcRouteResult
import com.amap.api.navi.model.AMapLaneInfo
import com.amap.api.navi.model.AMapModelCross
import com.amap.api.navi.model.AMapNaviCameraInfo
import com.amap.api.navi.model.AMapNaviCross
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.AMapNaviRouteNotifyData
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo
import com.amap.api.navi.model.AMapServiceAreaInfo
import com.amap.api.navi.model.AimLessModeCongestionInfo
import com.amap.api.navi.model.AimLessModeStat
import com.amap.api.navi.model.NaviInfo
import com.amap.api.navi.model.NaviLatLng
import com.telmefen.telmefen.model.DeviationPoint
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.model.NaviStatusInfo
import com.telmefen.telmefen.model.NavigationSegment
import com.telmefen.telmefen.model.NavigationStep
import com.telmefen.telmefen.model.RouteComparisonResult
import com.google.gson.Gson
import kotlin.math.abs

/**
 * 高德地图导航服务（单例）
 * 
 * 功能：
 * - 实时导航（GPS）
 * - 模拟器模式：仿真导航
 * - 预算路模式：自动比较预算路和 SDK 规划路
 * - 途经点配置缓存
 */
class AMapNaviService private constructor(private val context: Context) : AMapNaviListener {
    
    /**
     * Holds the process-wide instance and the cache constants. destroy() clears cachedInstance, so
     * the next getInstance call builds a fresh service.
     */
    companion object {
        private const val TAG = "AMapNaviService"
        
        // 单例实例
        @Volatile
        private var cachedInstance: AMapNaviService? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): AMapNaviService {
            // Double-checked locking. The unsynchronised read is cheap once the instance exists,
            // and the @Volatile field makes a fully built instance visible to other threads. The
            // instance keeps only the application context, so it never holds on to whichever
            // Context the first caller passed.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: AMapNaviService(context.applicationContext).also {
                    cachedInstance = it
                }
            }
        }
        
        // 路线缓存相关常量
        private const val ROUTE_CACHE_PREFS = "route_cache_prefs"
        /**
         * Full keys are this prefix plus the start and end coordinates at six decimals. The store
         * therefore keeps one entry per start/end pair, and each save replaces the last one for
         * that pair.
         */
        private const val ROUTE_CACHE_KEY_PREFIX = "RouteCache_"

        /**
         * 调试开关：禁用途经点缓存，每次重新计算最优途经点配置
         * 设置为 true 时，缓存读取和保存都会被跳过
         * 设置为 false 时，正常使用缓存机制
         */
        var disableWaypointCache: Boolean = false
    }
    
    /**
     * Every route request and navigation start goes through this SDK instance. Its callbacks come
     * back to this object's listener methods, so which request a callback belongs to is inferred
     * from currentSegmentIndex and the mode flags.
     */
    private val aMapNavi: AMapNavi = AMapNavi.getInstance(context)
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(ROUTE_CACHE_PREFS, Context.MODE_PRIVATE)
    private val gson: Gson = Gson()
    
    // ========== 状态管理 ==========
    
    /** 是否正在导航 */
    var isNavigating: Boolean = false
        /**
         * Set to true by the two navigation entry points and set back to false by finishNavigation
         * and stopNavigation. onCalculateRouteSuccess and the arrival callbacks read it to decide
         * whether this service drives the segments itself.
         */
        private set
    
    /** 是否为模拟器模式 */
    private var isSimulatorMode: Boolean = false
    
    /** 是否为预算路模式 */
    private var isPreCalculateMode: Boolean = false
    
    /** 当前分段索引 */
    private var currentSegmentIndex: Int = 0
    
    /** 预计算回调 */
    private var preCalculateCallback: ((RouteComparisonResult?) -> Unit)? = null
    
    // ========== 路由数据 ==========
    
    /** 原始路线坐标（来自 step.polylinePoints） */
    var originalRouteCoordinates: List<LatLng> = emptyList()
    
    /** 导航分段列表 */
    var navigationSegments: List<NavigationSegment> = emptyList()
    
    /** 分段对比结果列表 */
    val segmentComparisonResults: MutableList<RouteComparisonResult> = mutableListOf()
    
    /** 每个分段对应的原始路线坐标 */
    private val segmentOriginalRoutes: MutableList<List<LatLng>> = mutableListOf()
    
    /** 每个分段的 SDK 规划路线 */
    private val segmentSDKRoutes: MutableList<List<LatLng>> = mutableListOf()
    
    /** 全部对比结果 */
    var routeComparisonResult: RouteComparisonResult? = null
        /**
         * Only finishOptimizationWithResult sets the final value. calculateOverallComparison
         * overwrites it for each run in between, so callers should read it after the
         * pre-calculation callback has fired.
         */
        private set
    
    // ========== 回调委托 ==========
    
    /** 导航服务委托 */
    var delegate: AMapNaviServiceDelegate? = null
    
    // ========== 性能监控 ==========
    
    /** 预计算开始时间 */
    private var preCalculateOverallStartTime: Long = 0L
    
    /** SDK 请求开始时间 */
    private var sdkRequestStartTime: Long = 0L
    
    // ========== 缓存相关属性 ==========
    
    /** 是否使用了缓存 */
    private var usedCache: Boolean = false
    
    /** 当前距离阈值 */
    private var currentDistanceThreshold: Int = 0
    
    /** 上次成功的距离阈值 */
    private var lastSuccessfulDistanceThreshold: Int = 0
    
    /** 最佳一致阈值对应的结果 */
    private var bestConsistentResult: RouteComparisonResult? = null
    
    /** 最佳一致的阈值 */
    private var bestConsistentThreshold: Int = 0
    
    /** 当前路线哈希 */
    private var currentRouteHashForCache: String = ""
    
    /** 优化时保存的起点 */
    private var optimizationStartPoint: LocationPoint? = null
    
    /** 优化时保存的终点 */
    private var optimizationEndPoint: LocationPoint? = null
    
    /** 优化时保存的途经点列表 */
    private var optimizationWaypoints: List<LocationPoint> = emptyList()
    
    /** 优化时保存的导航步骤 */
    private var optimizationNavigationSteps: List<NavigationStep> = emptyList()
    
    /** 是否正在优化 */
    private var isOptimizing: Boolean = false
    
    // ========== 基于途经点索引的优化 ==========
    
    private var currentWaypointInfos: List<WaypointInfo> = emptyList()
    /**
     * Holds the waypointConfigKey strings of configurations that have already been planned.
     * findNextWaypointConfig only returns keys that are not in this set. The set is cleared when
     * the threshold rises, because the positions of the waypoint list change with a new
     * extraction.
     */
    private val triedStepIndexCombinations: MutableSet<String> = mutableSetOf()
    /**
     * Positions in currentWaypointInfos whose single-point alternatives have all been tried.
     * findNextWaypointConfig no longer picks these positions for adjustment. Like the set above,
     * it is cleared when the threshold rises.
     */
    private val fullyTriedWaypointIndices: MutableSet<Int> = mutableSetOf()
    /**
     * When more than 16 waypoints are extracted, they are split into several segments, and each
     * segment is planned as its own SDK request.
     */
    private val maxWaypointsPerSegment = 16
    /**
     * By default each waypoint uses the third point of its step's polyline, clamped for short
     * steps. A step with 1 point uses index 0, with 2 points index 1, and with 5 points index 2.
     */
    private val defaultPointIndex = 2
    /**
     * The threshold starts at 0 and rises by 100 for each consistent multi-segment result. At most
     * 21 thresholds (0, 100, …, 2000) are therefore tried in one run.
     */
    private val maxDistanceThreshold = 2000
    
    /**
     * Starts at Int.MAX_VALUE so that the first consistent result is always recorded. After that,
     * only a result with strictly fewer segments replaces it, so a tie keeps the lower threshold.
     */
    private var bestConsistentSegmentCount: Int = Int.MAX_VALUE
    private var bestConsistentWaypointInfos: List<WaypointInfo> = emptyList()
    /**
     * Set just before the best consistent configuration is planned again. The next
     * finishPreCalculate then ends the run whatever the comparison says, which prevents a loop of
     * fallbacks.
     */
    private var didFallbackToOtherConfig = false
    /**
     * Snapshot of the waypoint list from an optimisation run's extraction. It is filled only while
     * empty, so an extraction that finds no waypoints leaves it open to the next one.
     */
    private var defaultWaypointInfos: List<WaypointInfo> = emptyList()

    /** Listener 是否已注册到本 Service 的 AMapNavi 实例 */
    private var isListenerAdded = true

    /**
     * Registering here matches isListenerAdded starting as true, so suspendListener can remove
     * this listener right away.
     */
    init {
        aMapNavi.addAMapNaviListener(this)
    }

    // ========== Listener 生命周期管理 ==========

    /**
     * 暂停此 Service 的 AMapNaviListener 注册。
     */
    fun suspendListener() {
        // The flag makes both suspendListener and resumeListener no-ops when repeated, so the
        // listener is never added twice or removed twice.
        if (isListenerAdded) {
            aMapNavi.removeAMapNaviListener(this)
            isListenerAdded = false
            Log.d(TAG, "🔇 AMapNaviService listener 已暂停")
        }
    }

    /**
     * 恢复此 Service 的 AMapNaviListener 注册。
     */
    fun resumeListener() {
        if (!isListenerAdded) {
            aMapNavi.addAMapNaviListener(this)
            isListenerAdded = true
            Log.d(TAG, "🔊 AMapNaviService listener 已恢复")
        }
    }
    
    // ========== 缓存方法 ==========
    
    /**
     * 生成路线的哈希值（使用 DJB2 算法）
     */
    private fun generateRouteHash(steps: List<NavigationStep>): String {
        // 拼接所有 step 的指令
        val stepsForHash = steps.map { "${it.instruction}" }
        // Only instruction texts go into the hash. The coordinates are already part of the cache
        // key, so a cache entry matches only when the endpoints and the instruction sequence both
        // agree.
        val input = stepsForHash.joinToString("|")
        
        // DJB2 哈希算法
        var hash: Long = 5381
        // DJB2 computes hash = hash * 33 + character code for each character. For the single
        // instruction "a" (code 97): 5381 * 33 + 97 = 177670, which prints as "2b606".
        for (char in input) {
            // (hash shl 5) + hash equals hash * 33. Long arithmetic wraps without error on long
            // inputs, so the value can turn negative.
            hash = ((hash shl 5) + hash) + char.code
        }
        // A negative hash prints with a leading minus sign. This does not matter, because the
        // string is only compared for equality with the stored routeHash.
        return hash.toString(16)
    }
    
    /**
     * 保存路线缓存
     */
    private fun saveRouteCache(
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        routeHash: String,
        waypointConfig: String,
        distanceThreshold: Int,
        isConsistent: Boolean
    ) {
        // Besides the waypoint configuration, the record stores the threshold that produced it. On
        // a later hit, navigation extracts at that same threshold.
        val cache = RouteCache(
            startLat = startPoint.latitude,
            startLng = startPoint.longitude,
            endLat = endPoint.latitude,
            endLng = endPoint.longitude,
            routeHash = routeHash,
            waypointConfig = waypointConfig,
            distanceThreshold = distanceThreshold,
            cachedAt = System.currentTimeMillis(),
            isConsistent = isConsistent
        )
        
        // String.format uses the default locale. Saving and loading build the key the same way, so
        // an entry is found only under the same locale. Points that differ beyond six decimals
        // share one entry.
        val cacheKey = String.format("route_%.6f_%.6f_%.6f_%.6f", 
            startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude)
        val key = ROUTE_CACHE_KEY_PREFIX + cacheKey
        
        // apply() writes to disk in the background. The in-memory SharedPreferences reflect the
        // new value at once, so a following load in the same process sees it.
        sharedPrefs.edit().putString(key, gson.toJson(cache)).apply()
        
        Log.d(TAG, "💾 路线缓存已保存: $cacheKey")
        Log.d(TAG, "   配置: $waypointConfig")
        Log.d(TAG, "   一致性: ${if (isConsistent) "✅" else "❌"}")
    }
    
    /**
     * 读取路线缓存
     */
    private fun loadRouteCache(startPoint: LocationPoint, endPoint: LocationPoint): RouteCache? {
        val cacheKey = ROUTE_CACHE_KEY_PREFIX + String.format("route_%.6f_%.6f_%.6f_%.6f", 
            startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude)
        
        // A missing key means there is no cache. The caller then runs the full optimisation.
        val cachedData = sharedPrefs.getString(cacheKey, null) ?: return null
        
        // Malformed JSON is logged and treated like a missing entry, so preCalculateAndCompare
        // goes down the "no cache" path.
        return try {
            gson.fromJson(cachedData, RouteCache::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "解析缓存失败: ${e.message}")
            null
        }
    }
    
    /**
     * 解析途经点配置字符串（如 "9:2,57:2,59:2"）转换为 Map<stepIndex, selectedPointIndex>
     */
    private fun parseWaypointConfig(config: String): Map<Int, Int> {
        // Example: "9:2,57:2" becomes {9→2, 57→2}. If a step index appears twice, the later pair
        // wins.
        val result = mutableMapOf<Int, Int>()
        if (config.isBlank()) return result
        
        // Pairs without exactly one colon, or with non-integer parts, are dropped silently. The
        // rest of the string is still used.
        val pairs = config.split(",")
        for (pair in pairs) {
            val parts = pair.split(":")
            if (parts.size == 2) {
                try {
                    val stepIndex = parts[0].toInt()
                    val pointIndex = parts[1].toInt()
                    result[stepIndex] = pointIndex
                } catch (e: Exception) {
                    // 解析失败，忽略这对
                }
            }
        }
        return result
    }
    
    /**
     * 生成当前途经点配置的 key（用于缓存）
     */
    private fun waypointConfigKey(infos: List<WaypointInfo>): String {
        // Each waypoint becomes "stepIndex:selectedPointIndex", in list order. Step 9 at point 2
        // followed by step 57 at point 2 gives "9:2,57:2", which parseWaypointConfig reads back.
        return infos.joinToString(",") { "${it.stepIndex}:${it.selectedPointIndex}" }
    }
    
    // ========== 预计算方法 ==========
    
    /**
     * 预计算路线
     * 
     * 对比预算路线和 SDK 规划路线的差异
     */
    fun preCalculateAndCompare(
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        waypoints: List<LocationPoint>,
        navigationSteps: List<NavigationStep>,
        callback: (RouteComparisonResult?) -> Unit
    ) {
        // finishOptimizationWithResult measures the total time from this timestamp. This holds for
        // both the cached and the full path, however many retries happen in between.
        preCalculateOverallStartTime = System.currentTimeMillis()
        Log.d(TAG, "┌══════════════════════════════════════════════════════════════╗")
        Log.d(TAG, "║  📊 [性能监控] 开始预算路比较                                   ║")
        Log.d(TAG, "║  开始时间戳: $preCalculateOverallStartTime")
        Log.d(TAG, "╚══════════════════════════════════════════════════════════════╝")
        
        // 调试日志：检查传入的 navigationSteps
        Log.d(TAG, "┌────────────────────────────────────────────────────────")
        Log.d(TAG, "│ 📋 传入的 navigationSteps 数量: ${navigationSteps.size}")
        for ((idx, step) in navigationSteps.withIndex()) {
            Log.d(TAG, "│   Step[$idx]: instruction='${step.instruction}', " +
                  "distance=${step.distance}, " +
                  "polyline长度=${step.polyline.length}, " +
                  "points=${step.polylinePoints.size}")
        }
        Log.d(TAG, "└────────────────────────────────────────────────────────")
        
        // === 检查缓存 ===
        usedCache = false
        // The hash is computed before the cache check. A miss stores it in
        // currentRouteHashForCache, so the finished run can save it.
        val currentRouteHash = generateRouteHash(navigationSteps)
        
        if (!disableWaypointCache) {
            val cache = loadRouteCache(startPoint, endPoint)
            // A hit needs the same start/end key and the same instruction hash. The cached
            // isConsistent flag is only logged, so a configuration cached as inconsistent is
            // reused as well.
            if (cache != null && cache.routeHash == currentRouteHash) {
                Log.d(TAG, "┌══════════════════════════════════════════════════════════════╗")
                Log.d(TAG, "║  💾 使用缓存的途经点配置                                       ║")
                Log.d(TAG, "╠══════════════════════════════════════════════════════════════╣")
                Log.d(TAG, "║  缓存配置: ${cache.waypointConfig}")
                Log.d(TAG, "║  缓存阈值: ${cache.distanceThreshold}")
                Log.d(TAG, "║  缓存一致性: ${if (cache.isConsistent) "✅ 一致" else "❌ 不一致"}")
                Log.d(TAG, "╚══════════════════════════════════════════════════════════════╝")
                
                // usedCache stops finishOptimizationWithResult from writing the cache again for a
                // result that came from the cache.
                usedCache = true
                startPreCalculateWithCachedConfig(startPoint, endPoint, waypoints, navigationSteps, cache.waypointConfig, cache.distanceThreshold, callback)
                return
            } else if (cache == null) {
                Log.d(TAG, "🆕 首次计算该路线，无缓存")
            } else {
                Log.d(TAG, "🔄 路线已变化，需要重新计算")
            }
        } else {
            Log.d(TAG, "⚠️ 途经点缓存已禁用（调试模式），每次重新计算")
        }
        
        // 无缓存或路线变化，执行正常流程
        currentRouteHashForCache = currentRouteHash
        // These saved inputs feed the retries, which run later from Handler callbacks that do not
        // receive the original arguments.
        optimizationStartPoint = startPoint
        optimizationEndPoint = endPoint
        optimizationWaypoints = waypoints
        optimizationNavigationSteps = navigationSteps
        
        // The flattened step polylines are the reference that every SDK route is compared against.
        // They are also what prepareSegmentOriginalRoutes slices per segment.
        originalRouteCoordinates = navigationSteps.flatMap { it.polylinePoints }
        
        // Resetting all optimisation state means a previous route's best configuration, tried keys
        // and fallback flag cannot affect this run.
        isOptimizing = true
        currentDistanceThreshold = 0
        lastSuccessfulDistanceThreshold = 0
        bestConsistentResult = null
        bestConsistentThreshold = 0
        bestConsistentSegmentCount = Int.MAX_VALUE
        bestConsistentWaypointInfos = emptyList()
        currentWaypointInfos = emptyList()
        defaultWaypointInfos = emptyList()
        triedStepIndexCombinations.clear()
        fullyTriedWaypointIndices.clear()
        didFallbackToOtherConfig = false
        
        // The per-run comparison lists are cleared so that segment results from an earlier route
        // do not mix with this one.
        routeComparisonResult = null
        segmentComparisonResults.clear()
        segmentOriginalRoutes.clear()
        segmentSDKRoutes.clear()
        currentSegmentIndex = 0
        
        // With this flag set, onCalculateRouteSuccess plans the next segment or finishes the
        // pre-calculation instead of starting navigation.
        isPreCalculateMode = true
        preCalculateCallback = callback
        
        // At threshold 0 no step is too short, so every turn step gets a waypoint. Later
        // thresholds only remove waypoints from this starting set.
        startPreCalculateWithThreshold(0, callback)
    }
    
    /**
     * 使用缓存的配置进行预计算
     */
    private fun startPreCalculateWithCachedConfig(
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        waypoints: List<LocationPoint>,
        navigationSteps: List<NavigationStep>,
        cachedConfig: String,
        cachedThreshold: Int,
        callback: (RouteComparisonResult?) -> Unit
    ) {
        // The endpoints and steps are saved here too, so navigation and any later calls work from
        // this route.
        optimizationStartPoint = startPoint
        optimizationEndPoint = endPoint
        optimizationWaypoints = waypoints
        optimizationNavigationSteps = navigationSteps
        originalRouteCoordinates = navigationSteps.flatMap { it.polylinePoints }
        
        val cachedSteps = parseWaypointConfig(cachedConfig)
        // Extracting at threshold 0 yields every candidate step. The cached configuration then
        // selects the subset that was kept, whatever threshold produced it.
        extractWaypointsWithInfo(navigationSteps, 0)  // 先提取所有点
        
        Log.d(TAG, "│ 阈值0提取到 ${currentWaypointInfos.size} 个候选途径点")
        
        // A candidate whose step is not in the cached configuration is dropped. A cached step that
        // was not extracted this time is ignored.
        val filteredInfos = currentWaypointInfos.mapNotNull { info ->
            val targetIndex = cachedSteps[info.stepIndex]
            if (targetIndex != null) {
                // The cached point index may exceed the step's point count. The safeIndex clamp
                // below handles that.
                info.copy(selectedPointIndex = targetIndex)
            } else {
                null
            }
        }
        currentWaypointInfos = filteredInfos
        Log.d(TAG, "│ 根据缓存配置筛选出 ${filteredInfos.size} 个途径点")
        
        // The cached threshold is the one navigation extracts at; no earlier route's best result
        // may replace this one's.
        currentDistanceThreshold = cachedThreshold
        // Clearing bestConsistentResult makes finishOptimizationWithResult return this run's
        // result and keep the cached threshold.
        bestConsistentResult = null
        routeComparisonResult = null
        segmentComparisonResults.clear()
        segmentOriginalRoutes.clear()
        segmentSDKRoutes.clear()
        currentSegmentIndex = 0
        
        isPreCalculateMode = true
        preCalculateCallback = callback
        // With isOptimizing false, finishPreCalculate skips every retry and fallback branch, so a
        // cached configuration is planned exactly once.
        isOptimizing = false
        
        // The clamp keeps the index within the step's points. For example, index 5 with 3 points
        // becomes 2. An empty point list gives index 0, and getOrElse then falls back to the
        // stored coordinate.
        val extractedWaypoints = currentWaypointInfos.map { info ->
            val safeIndex = minOf(info.selectedPointIndex, maxOf(0, info.availablePoints.size - 1))
            info.availablePoints.getOrElse(safeIndex) { info.coordinate }
        }
        
        // Segments must exist first, because prepareSegmentOriginalRoutes cuts the original
        // polyline at each segment's end point.
        prepareNavigationWithExtractedWaypoints(startPoint, endPoint, extractedWaypoints)
        prepareSegmentOriginalRoutes(navigationSteps)
        
        // preCalculateSegment(0) only submits the first request. The next steps run in
        // onCalculateRouteSuccess or onCalculateRouteFailure.
        if (navigationSegments.isNotEmpty()) {
            preCalculateSegment(0)
        } else {
            Log.e(TAG, "❌ 导航分段为空")
            callback(null)
        }
    }
    
    /**
     * 按距离阈值提取途经点并开始预算路
     */
    private fun startPreCalculateWithThreshold(
        distanceThreshold: Int,
        callback: (RouteComparisonResult?) -> Unit
    ) {
        // If the saved endpoints are missing, this returns without invoking the callback.
        val startPoint = optimizationStartPoint ?: return
        val endPoint = optimizationEndPoint ?: return
        val navigationSteps = optimizationNavigationSteps
        
        currentDistanceThreshold = distanceThreshold
        segmentComparisonResults.clear()
        segmentOriginalRoutes.clear()
        segmentSDKRoutes.clear()
        currentSegmentIndex = 0
        isPreCalculateMode = true
        preCalculateCallback = callback
        
        // Extraction replaces currentWaypointInfos. prepareNavigationWithExtractedWaypoints reads
        // that list to decide whether to split into segments.
        extractWaypointsWithInfo(navigationSteps, distanceThreshold)
        
        // The first extraction of a run fills the default snapshot. Later thresholds leave it
        // unchanged unless it is still empty.
        if (defaultWaypointInfos.isEmpty()) {
            defaultWaypointInfos = currentWaypointInfos.toList()
        }
        
        val extractedWaypoints = currentWaypointInfos.map { info ->
            val safeIndex = minOf(info.selectedPointIndex, maxOf(0, info.availablePoints.size - 1))
            info.availablePoints.getOrElse(safeIndex) { info.coordinate }
        }
        
        prepareNavigationWithExtractedWaypoints(startPoint, endPoint, extractedWaypoints)
        prepareSegmentOriginalRoutes(navigationSteps)
        
        if (navigationSegments.isNotEmpty()) {
            preCalculateSegment(0)
        } else {
            Log.e(TAG, "❌ 导航分段为空")
            callback(null)
        }
    }
    
    /**
     * 提取关键途径点并记录详细信息（stepIndex, selectedPointIndex, availablePoints）
     */
    private fun extractWaypointsWithInfo(
        navigationSteps: List<NavigationStep>,
        distanceThreshold: Int
    ) {
        val waypointInfos = mutableListOf<WaypointInfo>()
        var lastInstruction = ""
        
        Log.d(TAG, "┌────────────────────────────────────────────────────────")
        Log.d(TAG, "│ 🔍 开始提取途径点")
        Log.d(TAG, "│ steps数量=${navigationSteps.size}, threshold=$distanceThreshold")
        Log.d(TAG, "└────────────────────────────────────────────────────────")
        
        for ((index, step) in navigationSteps.withIndex()) {
            // A missing instruction is treated as empty text, so it matches none of the phrase
            // checks.
            val instruction = step.instruction ?: ""
            val availablePoints = step.polylinePoints
            val availablePointsCount = availablePoints.size
            
            // 记录前10个或含转向词的 step 信息
            val hasKeyword = instruction.contains("转") || instruction.contains("靠右") || 
                            instruction.contains("右前") || instruction.contains("左前")
            // Logs the first ten steps, and any later step with a turn phrase, to keep the log
            // short on long routes.
            if (index < 10 || hasKeyword) {
                Log.d(TAG, "  Step[$index]: instruction='$instruction', " +
                      "distance=${step.distance}, polyline长度=${step.polyline.length}, " +
                      "points=$availablePointsCount, hasKeyword=$hasKeyword")
            }
            
            // Rule 1: the step right after a step containing one of the three listed phrases
            // always gets a waypoint. This rule ignores both the distance threshold and the
            // turn-phrase check.
            if (lastInstruction.contains("进入辅路") || 
                lastInstruction.contains("后方行驶") || 
                lastInstruction.contains("进入主路")) {
                if (availablePointsCount > 0) {
                    // min(2, count − 1) picks the third point, or the last point for steps with
                    // fewer than three.
                    val defaultIndex = minOf(defaultPointIndex, availablePointsCount - 1)
                    val selectedCoordinate = availablePoints[defaultIndex]
                    waypointInfos.add(
                        WaypointInfo(
                            coordinate = selectedCoordinate,
                            stepIndex = index,
                            selectedPointIndex = defaultIndex,
                            availablePoints = availablePoints
                        )
                    )
                    Log.d(TAG, "    ✅ 条件1命中: lastInstruction包含特殊指令")
                }
                // lastInstruction is updated before continue, so the rule looks back exactly one
                // step. Two phrase steps in a row each make their successor a waypoint.
                lastInstruction = instruction
                continue
            }
            // For every step that did not match rule 1, the current instruction becomes the
            // look-back text for the next step.
            lastInstruction = instruction
            
            // Steps shorter than the threshold are skipped before the turn check. With threshold
            // 100, a turn step of distance 80 gets no waypoint, which is how rising thresholds
            // reduce waypoints and segments.
            if (step.distance < distanceThreshold) {
                continue
            }
            
            // Rule 3: a step whose instruction contains any of the four turn phrases gets a
            // waypoint at its default point.
            if (instruction.contains("转") || instruction.contains("靠右") || 
                instruction.contains("右前") || instruction.contains("左前")) {
                // A turn step with no polyline points cannot supply a coordinate, so it is only
                // logged.
                if (availablePointsCount > 0) {
                    val defaultIndex = minOf(defaultPointIndex, availablePointsCount - 1)
                    val selectedCoordinate = availablePoints[defaultIndex]
                    waypointInfos.add(
                        WaypointInfo(
                            coordinate = selectedCoordinate,
                            stepIndex = index,
                            selectedPointIndex = defaultIndex,
                            availablePoints = availablePoints
                        )
                    )
                    Log.d(TAG, "    ✅ 条件3命中: '$instruction' 包含转向词, 添加途径点")
                } else {
                    Log.d(TAG, "    ⚠️ 条件3匹配但points为空: '$instruction'")
                }
            }
        }
        
        // Replaces the whole list, including any selections made earlier. This is why callers
        // rebuild configurations from WaypointInfo copies instead of keeping positions across
        // extractions.
        currentWaypointInfos = waypointInfos
        
        Log.d(TAG, "┌────────────────────────────────────────────────────────")
        Log.d(TAG, "│ 🔍 提取途径点完成")
        Log.d(TAG, "│ distanceThreshold=$distanceThreshold, 提取到 ${waypointInfos.size} 个关键点")
        Log.d(TAG, "└────────────────────────────────────────────────────────")
    }
    
    /**
     * 生成当前点索引附近的候选索引（由近到远，交替向前后扩展）
     */
    private fun generateNearbyIndices(currentIndex: Int, maxCount: Int): List<Int> {
        // Lists the other indices in [0, maxCount), nearest first, alternating below and above.
        // With currentIndex 2 and maxCount 5 the result is [1, 3, 0, 4]. A maxCount of 0 or 1
        // gives an empty list.
        val results = mutableListOf<Int>()
        var offset = 1
        
        // Stops once maxCount − 1 candidates exist, which covers every other index when
        // currentIndex is in range. The offset limit ends the loop if fewer can be found.
        while (results.size < maxCount - 1) {
            val lowerIndex = currentIndex - offset
            val upperIndex = currentIndex + offset
            
            if (lowerIndex >= 0 && lowerIndex != currentIndex) results.add(lowerIndex)
            if (upperIndex < maxCount && upperIndex != currentIndex) results.add(upperIndex)
            
            offset++
            if (offset > maxCount) break
        }
        
        return results
    }
    
    /**
     * 坐标比较（用于去重）
     */
    private fun isSameCoordinate(c1: LatLng, c2: LatLng): Boolean {
        // 1e-6 degrees is about 0.1 m of latitude, so only points that are effectively identical
        // count as equal.
        val epsilon = 0.000001
        return abs(c1.latitude - c2.latitude) < epsilon &&
               abs(c1.longitude - c2.longitude) < epsilon
    }
    
    /**
     * 从选中的坐标重新分割
     */
    private fun splitIntoSegmentsWithInfo(
        infos: List<WaypointInfo>,
        keyWaypointsPerSegment: Int
    ): List<List<LatLng>> {
        // Removes consecutive duplicate points, then cuts the sequence into chunks of
        // keyWaypointsPerSegment. For example, 35 distinct points with a chunk size of 16 give
        // groups of 16, 16 and 3.
        val result = mutableListOf<List<LatLng>>()
        
        val allCoordinates = mutableListOf<LatLng>()
        for (info in infos) {
            // The same clamp as the other waypoint builders, so each selection resolves to the
            // same coordinate here as in extractedWaypoints.
            val safeIndex = maxOf(0, minOf(info.selectedPointIndex, info.availablePoints.size - 1))
            val selectedCoordinate = info.availablePoints.getOrElse(safeIndex) { info.coordinate }
            
            // Only adjacent duplicates are removed, so the same point can still appear twice if it
            // is not consecutive.
            if (allCoordinates.lastOrNull() != null && isSameCoordinate(allCoordinates.last(), selectedCoordinate)) {
                continue
            }
            allCoordinates.add(selectedCoordinate)
        }
        
        Log.d(TAG, "📍 去重后坐标数: ${allCoordinates.size} (原始: ${infos.size})")
        
        var currentSegment = mutableListOf<LatLng>()
        for (coordinate in allCoordinates) {
            currentSegment.add(coordinate)
            
            if (currentSegment.size >= keyWaypointsPerSegment) {
                result.add(currentSegment.toList())
                currentSegment = mutableListOf()
            }
        }
        
        if (currentSegment.isNotEmpty()) {
            result.add(currentSegment.toList())
        }
        
        return result
    }
    
    /**
     * 准备导航分段
     */
    private fun prepareNavigationWithExtractedWaypoints(
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        extractedWaypoints: List<LatLng>
    ) {
        // Builds one segment request per waypoint group. navigationSegments always ends up with at
        // least one segment, even when there are no waypoints.
        val segments = mutableListOf<NavigationSegment>()
        
        Log.d(TAG, "📍 导航点: 起点 + ${currentWaypointInfos.size} 个途径点 + 终点")
        
        // Up to 16 waypoints go into a single request unchanged. Only larger sets are
        // de-duplicated and split.
        val keyWaypointSegments = if (currentWaypointInfos.size <= maxWaypointsPerSegment) {
            listOf(extractedWaypoints)
        } else {
            splitIntoSegmentsWithInfo(currentWaypointInfos, maxWaypointsPerSegment)
        }
        
        // If there is only one group, which also happens when de-duplication brings a large set
        // down to 16 or fewer, one segment runs from start to end.
        if (keyWaypointSegments.size == 1) {
            segments.add(
                NavigationSegment(
                    index = 0,
                    startPoint = LatLng(startPoint.latitude, startPoint.longitude),
                    endPoint = LatLng(endPoint.latitude, endPoint.longitude),
                    waypoints = keyWaypointSegments[0]
                )
            )
        } else {
            // Segment i ends at the first point of group i+1, and that point becomes the start of
            // segment i+1. It is dropped from that segment's waypoints. Groups of 16, 16 and 3
            // give 16, 15 and 2 waypoints, and all 35 points are still visited.
            for ((index, waypointsInSegment) in keyWaypointSegments.withIndex()) {
                val segmentStart = if (index == 0) {
                    LatLng(startPoint.latitude, startPoint.longitude)
                } else {
                    waypointsInSegment.first()
                }
                
                val segmentEnd = if (index == keyWaypointSegments.size - 1) {
                    LatLng(endPoint.latitude, endPoint.longitude)
                } else {
                    keyWaypointSegments[index + 1].first()
                }
                
                val waypoints = if (index == 0) {
                    waypointsInSegment
                } else {
                    waypointsInSegment.drop(1)
                }
                
                segments.add(
                    NavigationSegment(
                        index = index,
                        startPoint = segmentStart,
                        endPoint = segmentEnd,
                        waypoints = waypoints
                    )
                )
            }
        }
        
        // Replacing the list here changes what every later callback sees through
        // currentSegmentIndex. It must therefore not happen while a request from the old segments
        // is still pending.
        navigationSegments = segments
        Log.d(TAG, "📍 导航分段完成，共 ${segments.size} 段")
        for ((idx, seg) in segments.withIndex()) {
            val sLng = String.format("%.6f", seg.startPoint.longitude)
            val sLat = String.format("%.6f", seg.startPoint.latitude)
            val eLng = String.format("%.6f", seg.endPoint.longitude)
            val eLat = String.format("%.6f", seg.endPoint.latitude)
            Log.d(TAG, "   第${idx+1}段: 起点=($sLng, $sLat), 终点=($eLng, $eLat), 途经点数=${seg.waypoints.size}")
        }
    }
    
    /**
     * 准备每个分段对应的原始路线
     */
    private fun prepareSegmentOriginalRoutes(navigationSteps: List<NavigationStep>) {
        // Gives each segment the part of the original polyline it should match.
        // compareRouteWithSDK picks the part by currentSegmentIndex.
        segmentOriginalRoutes.clear()
        
        // With one segment, the whole polyline is the reference, so no cutting is needed.
        if (navigationSegments.size == 1) {
            segmentOriginalRoutes.add(originalRouteCoordinates)
            return
        }
        
        var currentStartIndex = 0
        
        for ((segmentIndex, segment) in navigationSegments.withIndex()) {
            val isLastSegment = (segmentIndex == navigationSegments.size - 1)
            
            // For a non-last segment, the end is the route index closest to the segment's end
            // point, searched forward from the previous cut.
            var bestEndIndex = currentStartIndex
            var minDistanceToSegmentEnd = Double.MAX_VALUE
            
            if (!isLastSegment) {
                for (i in currentStartIndex until originalRouteCoordinates.size) {
                    val point = originalRouteCoordinates[i]
                    val distance = calculateDistance(point, segment.endPoint)
                    
                    if (distance < minDistanceToSegmentEnd) {
                        minDistanceToSegmentEnd = distance
                        bestEndIndex = i
                    }
                    
                    // The scan stops once the distance exceeds the best found so far by 100 m. It
                    // therefore takes the first close approach instead of a later pass near the
                    // same point. Distances 300, 200, 50, 120, 160 stop at 160, with the end at
                    // index 2.
                    if (distance > minDistanceToSegmentEnd + 100) {
                        break
                    }
                }
            } else {
                // The last segment takes everything up to the final point of the polyline.
                bestEndIndex = originalRouteCoordinates.size - 1
            }
            
            val segmentRoute = if (bestEndIndex >= currentStartIndex) {
                originalRouteCoordinates.subList(currentStartIndex, bestEndIndex + 1)
            } else {
                listOf(originalRouteCoordinates[currentStartIndex])
            }
            
            segmentOriginalRoutes.add(segmentRoute)
            
            Log.d(TAG, "📍 分段${segmentIndex + 1}: 原始路线索引 ${currentStartIndex}-${bestEndIndex}, 点数 ${segmentRoute.size}")
            
            // The next segment starts at this segment's end index, so neighbouring slices share
            // their boundary point.
            currentStartIndex = bestEndIndex
        }
    }
    
    /**
     * 对单个分段进行路径规划
     */
    private fun preCalculateSegment(index: Int) {
        // preCalculateSegment is also called with an index past the end, which finishes the
        // pre-calculation.
        if (index >= navigationSegments.size) {
            finishPreCalculate()
            return
        }
        
        // currentSegmentIndex is set before the request, because the asynchronous route callback
        // relies on it to know which segment the returned path belongs to.
        currentSegmentIndex = index
        val segment = navigationSegments[index]
        
        Log.d(TAG, "┌══════════════════════════════════════════════════════════════╗")
        Log.d(TAG, "║  ⏱️ [性能监控] 开始计算第 ${index + 1}/${navigationSegments.size} 段                     ║")
        Log.d(TAG, "╠══════════════════════════════════════════════════════════════╣")
        Log.d(TAG, "║  起点: (${String.format("%.6f", segment.startPoint.longitude)}, ${String.format("%.6f", segment.startPoint.latitude)})")
        Log.d(TAG, "║  终点: (${String.format("%.6f", segment.endPoint.longitude)}, ${String.format("%.6f", segment.endPoint.latitude)})")
        Log.d(TAG, "║  途经点数量: ${segment.waypoints.size}")
        Log.d(TAG, "╚══════════════════════════════════════════════════════════════╝")
        
        val start = NaviLatLng(segment.startPoint.latitude, segment.startPoint.longitude)
        val end = NaviLatLng(segment.endPoint.latitude, segment.endPoint.longitude)
        
        val waypoints = segment.waypoints.map { 
            NaviLatLng(it.latitude, it.longitude) 
        }
        
        // The request is asynchronous. Its result arrives in onCalculateRouteSuccess(IntArray) or
        // onCalculateRouteFailure(Int), which then continue the chain.
        sdkRequestStartTime = System.currentTimeMillis()
        Log.d(TAG, "⏱️ [性能监控] SDK calculateDriveRoute 开始调用，时间戳: $sdkRequestStartTime")
        
        // 算路策略 2001
        aMapNavi.calculateDriveRoute(listOf(start), listOf(end), waypoints, 2001)
        
        Log.d(TAG, "⏱️ [性能监控] SDK calculateDriveRoute 调用完成（已提交，等待回调）")
    }
    
    /**
     * 预计算完成，处理结果
     */
    private fun finishPreCalculate() {
        // Runs after the last segment's route has been compared. It decides whether to retry with
        // other points, raise the threshold, fall back, or finish.
        Log.d(TAG, "✅ 预算路完成，共 ${segmentComparisonResults.size} 段")
        
        // The overall comparison across all segments decides consistency, not the per-segment
        // results.
        calculateOverallComparison()
        
        val result = routeComparisonResult
        
        val currentConfigKey = waypointConfigKey(currentWaypointInfos)
        // Marks the configuration just planned as tried, so findNextWaypointConfig does not return
        // it again.
        triedStepIndexCombinations.add(currentConfigKey)
        
        if (defaultWaypointInfos.isEmpty()) {
            defaultWaypointInfos = currentWaypointInfos.toList()
        }
        
        // The run after a fallback always ends here, even if the replanned result is not
        // consistent.
        if (didFallbackToOtherConfig) {
            Log.d(TAG, "┌────────────────────────────────────────────────────────")
            Log.d(TAG, "│ 📊 配置回退后重新算路完成")
            Log.d(TAG, "├────────────────────────────────────────────────────────")
            Log.d(TAG, "│ 配置: $currentConfigKey")
            Log.d(TAG, "│ 分段数: ${navigationSegments.size}")
            Log.d(TAG, "│ 路线一致: ${if (result?.isConsistent == true) "✅" else "❌"}")
            Log.d(TAG, "└────────────────────────────────────────────────────────")
            finishOptimizationWithResult(result)
            return
        }
        
        // Retries happen only during a full optimisation with a result. Cached runs and missing
        // results go straight to finishOptimizationWithResult.
        if (isOptimizing && result != null) {
            val currentSegmentCount = navigationSegments.size
            
            Log.d(TAG, "📊 当前优化结果: distanceThreshold=$currentDistanceThreshold, 分段数=$currentSegmentCount, 路线一致=${result.isConsistent}")
            
            if (!result.isConsistent) {
                // Tries moving the waypoints nearest to the deviations to neighbouring polyline
                // points.
                val newConfig = findNextWaypointConfig(result)
                if (newConfig != null) {
                    val callback = preCalculateCallback ?: run {
                        finishOptimizationWithResult(result)
                        return
                    }
                    // The mode flag is off during the 100 ms gap, so a route callback that arrives
                    // then is not counted as a segment of this run. The next start function sets
                    // it again.
                    isPreCalculateMode = false
                    // Posting to the main looper runs the next round outside the current SDK
                    // callback, after a short delay.
                    Handler(Looper.getMainLooper()).postDelayed({
                        startPreCalculateWithConfig(newConfig, callback)
                    }, 100)
                    return
                } else {
                    // No untried configuration is left at this threshold. If a lower threshold
                    // gave a consistent result, that configuration is planned again, so
                    // navigationSegments and the comparison data match it.
                    if (bestConsistentResult != null && bestConsistentWaypointInfos.isNotEmpty()) {
                        Log.d(TAG, "┌────────────────────────────────────────────────────────")
                        Log.d(TAG, "│ ↩️ 配置回退")
                        Log.d(TAG, "├────────────────────────────────────────────────────────")
                        Log.d(TAG, "│ 当前配置不一致，回退到之前成功的配置并重新算路")
                        Log.d(TAG, "│ 回退前配置: ${waypointConfigKey(currentWaypointInfos)}")
                        Log.d(TAG, "│ 回退前分段数: ${navigationSegments.size}")
                        Log.d(TAG, "│ 回退目标配置: ${waypointConfigKey(bestConsistentWaypointInfos)}")
                        Log.d(TAG, "│ 回退目标阈值: $bestConsistentThreshold")
                        Log.d(TAG, "└────────────────────────────────────────────────────────")
                        
                        val callback = preCalculateCallback ?: run {
                            finishOptimizationWithResult(bestConsistentResult)
                            return
                        }
                        
                        didFallbackToOtherConfig = true
                        isPreCalculateMode = false
                        
                        Log.d(TAG, "✅ 使用保存的成功配置重新算路")
                        Log.d(TAG, "   恢复配置: ${waypointConfigKey(bestConsistentWaypointInfos)}")
                        Log.d(TAG, "   途径点数: ${bestConsistentWaypointInfos.size}")
                        
                        Handler(Looper.getMainLooper()).postDelayed({
                            startPreCalculateWithConfig(bestConsistentWaypointInfos, callback)
                        }, 100)
                        return
                    } else {
                        Log.d(TAG, "❌ 所有配置尝试完毕，没有成功结果，使用当前配置")
                        finishOptimizationWithResult(result)
                        return
                    }
                }
            }
            
            // Reached only for a consistent result. A result with fewer segments replaces the
            // recorded best, and a result with the same count does not.
            lastSuccessfulDistanceThreshold = currentDistanceThreshold
            if (bestConsistentResult == null || currentSegmentCount < bestConsistentSegmentCount) {
                bestConsistentResult = result
                bestConsistentThreshold = currentDistanceThreshold
                bestConsistentSegmentCount = currentSegmentCount
                bestConsistentWaypointInfos = currentWaypointInfos.toList()
                Log.d(TAG, "📝 记录一致配置: 分段数=$currentSegmentCount, 阈值=$currentDistanceThreshold")
            }
            
            // A single consistent segment cannot improve further, so the run ends here.
            if (currentSegmentCount == 1) {
                Log.d(TAG, "✅ 路线一致且已是单段，优化完成")
            } else {
                // Raises the threshold by 100 to drop short turn steps. 1900 moves on to 2000,
                // while at 2000 the next value 2100 is over the limit and the run ends.
                val newThreshold = currentDistanceThreshold + 100
                if (newThreshold <= maxDistanceThreshold) {
                    Log.d(TAG, "🔄 路线一致但有 $currentSegmentCount 段，尝试递增阈值来减少分段")
                    Log.d(TAG, "   当前阈值: $currentDistanceThreshold → 下一阈值: $newThreshold")
                    
                    val callback = preCalculateCallback ?: run {
                        finishOptimizationWithResult(result)
                        return
                    }
                    isPreCalculateMode = false
                    // The tried sets refer to positions in the old waypoint list, which the new
                    // extraction replaces, so they are cleared.
                    fullyTriedWaypointIndices.clear()
                    triedStepIndexCombinations.clear()
                    Handler(Looper.getMainLooper()).postDelayed({
                        startPreCalculateWithThreshold(newThreshold, callback)
                    }, 100)
                    return
                } else {
                    Log.d(TAG, "✅ 已达到最大阈值，使用当前一致配置")
                }
            }
        }
        
        // Reached for consistent results that are done, for non-optimising runs, and for null
        // results. finishOptimizationWithResult still prefers bestConsistentResult.
        finishOptimizationWithResult(result)
    }
    
    /**
     * Builds an untried configuration by moving, at the same time, each waypoint that is nearest
     * to a deviation point. The waypoint with the largest deviation changes first. Returns null
     * when nothing new can be built.
     */
    private fun findNextWaypointConfig(result: RouteComparisonResult): List<WaypointInfo>? {
        // 待调整的途经点及其候选索引
        data class WaypointToAdjust(
            val waypointIndex: Int,
            val waypointInfo: WaypointInfo,
            val maxDeviation: Double,
            val nearbyIndices: List<Int>
        )
        
        // A result without deviation points offers nothing to adjust.
        if (result.deviationPoints.isEmpty()) {
            Log.d(TAG, "🔍 findNextWaypointConfig: 没有偏离点")
            return null
        }
        
        Log.d(TAG, "┌────────────────────────────────────────────────────────")
        Log.d(TAG, "│ 🔍 [并行优化] 尝试调整途径点配置")
        Log.d(TAG, "│ 偏离点数量: ${result.deviationPoints.size}")
        Log.d(TAG, "│ 当前配置: ${waypointConfigKey(currentWaypointInfos)}")
        Log.d(TAG, "│ 已尝试配置数: ${triedStepIndexCombinations.size}")
        Log.d(TAG, "│ 已完成的途径点索引: $fullyTriedWaypointIndices")
        Log.d(TAG, "└────────────────────────────────────────────────────────")
        
        val waypointsToAdjust = mutableMapOf<Int, WaypointToAdjust>()
        
        for (deviationPoint in result.deviationPoints) {
            var closestWaypointIndex = -1
            var minDistance = Double.MAX_VALUE
            
            // The distance is measured to each waypoint's extracted coordinate. Copies keep that
            // coordinate, so the match does not follow later point selections.
            for ((index, waypointInfo) in currentWaypointInfos.withIndex()) {
                val distance = calculateDistance(deviationPoint.coordinate, waypointInfo.coordinate)
                if (distance < minDistance) {
                    minDistance = distance
                    closestWaypointIndex = index
                }
            }
            
            // An index of −1 means the waypoint list is empty. Positions whose alternatives are
            // all tried are skipped.
            if (closestWaypointIndex >= 0 && !fullyTriedWaypointIndices.contains(closestWaypointIndex)) {
                val waypointInfo = currentWaypointInfos[closestWaypointIndex]
                
                val existing = waypointsToAdjust[closestWaypointIndex]
                // When several deviations map to one waypoint, it keeps the largest deviation,
                // which sets its rank in the sort.
                if (existing == null || deviationPoint.deviation > existing.maxDeviation) {
                    val nearbyIndices = generateNearbyIndices(
                        waypointInfo.selectedPointIndex,
                        waypointInfo.availablePoints.size
                    )
                    
                    waypointsToAdjust[closestWaypointIndex] = WaypointToAdjust(
                        waypointIndex = closestWaypointIndex,
                        waypointInfo = waypointInfo,
                        maxDeviation = deviationPoint.deviation,
                        nearbyIndices = nearbyIndices
                    )
                }
            }
        }
        
        if (waypointsToAdjust.isEmpty()) {
            Log.d(TAG, "❌ 没有可调整的途径点")
            return null
        }
        
        // Larger deviations come first, so the first pointer, which steps fastest, belongs to the
        // worst waypoint.
        val sortedWaypoints = waypointsToAdjust.values.sortedByDescending { it.maxDeviation }
        
        Log.d(TAG, "📊 需要调整的途径点数量: ${sortedWaypoints.size}")
        for ((i, wp) in sortedWaypoints.withIndex()) {
            Log.d(TAG, "   ${i + 1}. 途径点[${wp.waypointIndex}] stepIndex=${wp.waypointInfo.stepIndex}, " +
                  "当前索引=${wp.waypointInfo.selectedPointIndex}, " +
                  "可用点数=${wp.waypointInfo.availablePoints.size}, " +
                  "最大偏离=${String.format("%.1f", wp.maxDeviation)}米")
        }
        
        // All pointers start at 0, so the first combination moves every waypoint to its nearest
        // neighbour point.
        val indexPointers = IntArray(sortedWaypoints.size) { 0 }
        // Caps the search at 100 combinations per call, so a large product of candidate lists
        // stays bounded.
        val maxCombinations = 100
        var combinationCount = 0
        
        while (combinationCount < maxCombinations) {
            // The loop stops once every pointer has run past its candidate list.
            var allExhausted = true
            for (i in sortedWaypoints.indices) {
                if (indexPointers[i] < sortedWaypoints[i].nearbyIndices.size) {
                    allExhausted = false
                    break
                }
            }
            if (allExhausted) break
            
            val newConfig = currentWaypointInfos.toMutableList()
            val changesMade = mutableListOf<String>()
            
            for (i in sortedWaypoints.indices) {
                val wp = sortedWaypoints[i]
                val currentIdx = indexPointers[i]
                if (currentIdx < wp.nearbyIndices.size) {
                    val newIndex = wp.nearbyIndices[currentIdx]
                    // Every adjusted waypoint takes the candidate at its own pointer in the same
                    // configuration.
                    newConfig[wp.waypointIndex] = wp.waypointInfo.copy(selectedPointIndex = newIndex)
                    changesMade.add("step${wp.waypointInfo.stepIndex}:${wp.waypointInfo.selectedPointIndex}→$newIndex")
                }
            }
            
            val newConfigKey = waypointConfigKey(newConfig)
            if (!triedStepIndexCombinations.contains(newConfigKey)) {
                Log.d(TAG, "✅ [并行] 找到新配置，同时调整 ${changesMade.size} 个途径点:")
                for (change in changesMade) {
                    Log.d(TAG, "   $change")
                }
                Log.d(TAG, "   新配置: $newConfigKey")
                return newConfig
            }
            
            combinationCount++
            var carry = true
            // Pointers advance like an odometer. With 2 and 3 candidates the order is (0,0),
            // (1,0), (0,1), (1,1), (0,2), (1,2); then the last pointer overflows and the search
            // ends.
            for (i in sortedWaypoints.indices) {
                if (carry) {
                    indexPointers[i]++
                    if (indexPointers[i] < sortedWaypoints[i].nearbyIndices.size) {
                        carry = false
                    } else if (i < sortedWaypoints.size - 1) {
                        indexPointers[i] = 0
                    }
                }
            }
            
            // A carry left over from the last pointer means every combination has been generated.
            if (carry) break
        }
        
        Log.d(TAG, "⚠️ 已尝试 $combinationCount 种组合，未找到新配置")
        
        // For each waypoint, checks whether every single-point change from the current
        // configuration is already tried. If so, it is excluded from future searches.
        for (wp in sortedWaypoints) {
            var allTried = true
            for (newIndex in wp.nearbyIndices) {
                val testConfig = currentWaypointInfos.toMutableList()
                testConfig[wp.waypointIndex] = wp.waypointInfo.copy(selectedPointIndex = newIndex)
                val testKey = waypointConfigKey(testConfig)
                if (!triedStepIndexCombinations.contains(testKey)) {
                    allTried = false
                    break
                }
            }
            if (allTried) {
                fullyTriedWaypointIndices.add(wp.waypointIndex)
                Log.d(TAG, "   标记途径点[${wp.waypointIndex}]为已完成")
            }
        }
        
        Log.d(TAG, "❌ 所有偏离点的途径点组合都已尝试完毕，没有新配置可用")
        return null
    }
    
    /**
     * 使用新的途经点配置重新预算路
     */
    private fun startPreCalculateWithConfig(
        newWaypointInfos: List<WaypointInfo>,
        callback: (RouteComparisonResult?) -> Unit
    ) {
        // Unlike startPreCalculateWithThreshold, missing endpoints here end the run with a null
        // callback.
        val startPoint = optimizationStartPoint ?: run {
            Log.e(TAG, "❌ 优化参数丢失")
            callback(null)
            return
        }
        val endPoint = optimizationEndPoint ?: run {
            Log.e(TAG, "❌ 优化参数丢失")
            callback(null)
            return
        }
        val navigationSteps = optimizationNavigationSteps
        
        // This must be set before prepareNavigationWithExtractedWaypoints, which reads
        // currentWaypointInfos to decide on splitting.
        currentWaypointInfos = newWaypointInfos
        
        // Waypoints are rebuilt with the same clamp as elsewhere, so an index beyond a step's
        // points resolves to its last point.
        val newWaypoints = newWaypointInfos.map { info ->
            val safeIndex = minOf(info.selectedPointIndex, maxOf(0, info.availablePoints.size - 1))
            info.availablePoints.getOrElse(safeIndex) { info.coordinate }
        }
        
        Log.d(TAG, "📍 使用新配置重新准备导航，途径点数量: ${newWaypoints.size}")
        
        routeComparisonResult = null
        segmentComparisonResults.clear()
        segmentSDKRoutes.clear()
        
        prepareNavigationWithExtractedWaypoints(startPoint, endPoint, newWaypoints)
        // The original slices are recut only when there are several segments. One segment compares
        // against the whole polyline.
        if (navigationSegments.size > 1) {
            prepareSegmentOriginalRoutes(navigationSteps)
        } else if (navigationSegments.size == 1) {
            segmentOriginalRoutes.clear()
            segmentOriginalRoutes.add(originalRouteCoordinates)
        }
        
        preCalculateCallback = callback
        isPreCalculateMode = true
        currentSegmentIndex = 0
        
        Log.d(TAG, "🔄 预算路：新配置，分段数=${navigationSegments.size}")
        // The tried set is not cleared here, so keys from earlier rounds at this threshold stay
        // excluded.
        preCalculateSegment(0)
    }
    
    /**
     * 完成优化并返回结果
     */
    private fun finishOptimizationWithResult(result: RouteComparisonResult?) {
        // Ends the run: picks the final result, saves the cache if needed, and invokes the
        // callback once.
        isOptimizing = false
        
        // A recorded consistent result wins over the result just computed, including after a
        // fallback run.
        val finalResult = bestConsistentResult ?: result
        routeComparisonResult = finalResult
        // Navigation later extracts at currentDistanceThreshold, so resetting it to the best
        // threshold makes navigation use the winning extraction.
        if (bestConsistentResult != null) currentDistanceThreshold = bestConsistentThreshold
        
        val preCalculateOverallEndTime = System.currentTimeMillis()
        val preCalculateOverallDuration = preCalculateOverallEndTime - preCalculateOverallStartTime
        
        Log.d(TAG, "┌══════════════════════════════════════════════════════════════╗")
        Log.d(TAG, "║  📊 [性能监控] 预算路优化完成                                    ║")
        Log.d(TAG, "╠══════════════════════════════════════════════════════════════╣")
        Log.d(TAG, "║  ⏱️ 总耗时: ${preCalculateOverallDuration}ms (${preCalculateOverallDuration/1000.0}秒)")
        Log.d(TAG, "║  最终阈值: $currentDistanceThreshold")
        Log.d(TAG, "║  分段数: ${navigationSegments.size}")
        Log.d(TAG, "║  路线一致性: ${if (finalResult?.isConsistent == true) "✅ 一致" else "❌ 不一致"}")
        Log.d(TAG, "╚══════════════════════════════════════════════════════════════╝")
        
        // Saves only when the cache is enabled and this run did not come from the cache. The saved
        // configuration matches the result passed to the callback.
        if (!disableWaypointCache && !usedCache) {
            val startPoint = optimizationStartPoint
            val endPoint = optimizationEndPoint
            if (startPoint != null && endPoint != null) {
                val finalWaypointInfos = if (bestConsistentResult != null) bestConsistentWaypointInfos else currentWaypointInfos
                val waypointConfig = waypointConfigKey(finalWaypointInfos)
                val isConsistent = finalResult?.isConsistent ?: false
                
                saveRouteCache(startPoint, endPoint, currentRouteHashForCache, waypointConfig, currentDistanceThreshold, isConsistent)
            }
        } else if (disableWaypointCache) {
            Log.d(TAG, "⚠️ 途经点缓存已禁用（调试模式），不保存缓存")
        }
        
        // The fallback flag and mode are reset before the callback, so a new pre-calculation
        // started from inside the callback begins clean.
        didFallbackToOtherConfig = false
        isPreCalculateMode = false
        // The callback is cleared after use, so a late failure callback cannot invoke it a second
        // time.
        preCalculateCallback?.invoke(finalResult)
        preCalculateCallback = null
    }
    
    /**
     * 计算全局对比结果
     */
    private fun calculateOverallComparison() {
        // Joins the SDK routes of all segments in order, sums their lengths, and compares the
        // result with the whole original polyline.
        val allSDKCoordinates = segmentSDKRoutes.flatten()
        
        var totalLength = 0
        for (result in segmentComparisonResults) {
            totalLength += result.sdkRouteLength
        }
        
        // 获取step[0]的点数，用于偏离点比较宽松的判断
        val step0PointCount = optimizationNavigationSteps.firstOrNull()?.polylinePoints?.size ?: 0
        
        // The step-0 point count gives the start of the route the wider 50 m tolerance in the
        // comparison.
        routeComparisonResult = calculateRouteSimilarity(
            originalRouteCoordinates,
            allSDKCoordinates,
            totalLength,
            step0PointCount
        )
        
        routeComparisonResult?.let { result ->
            if (result.deviationPoints.isNotEmpty()) {
                Log.d(TAG, "┌────────────────────────────────────────────────────────")
                Log.d(TAG, "│ 📍 偏离点详细坐标（前5个）")
                Log.d(TAG, "│ 原始路线点数: ${originalRouteCoordinates.size}, SDK路线点数: ${allSDKCoordinates.size}")
                Log.d(TAG, "└────────────────────────────────────────────────────────")
                for ((idx, deviation) in result.deviationPoints.take(5).withIndex()) {
                    Log.d(TAG, "  偏离点${idx + 1}:")
                    val sdkLng = String.format("%.6f", deviation.coordinate.longitude)
                    val sdkLat = String.format("%.6f", deviation.coordinate.latitude)
                    Log.d(TAG, "    SDK点坐标: ($sdkLng, $sdkLat)")
                    val origLng = String.format("%.6f", deviation.closestSDKCoordinate.longitude)
                    val origLat = String.format("%.6f", deviation.closestSDKCoordinate.latitude)
                    Log.d(TAG, "    最近原始点坐标: ($origLng, $origLat)")
                    val devStr = String.format("%.2f", deviation.deviation)
                    Log.d(TAG, "    偏离距离: ${devStr}米")
                    Log.d(TAG, "    SDK点索引: ${deviation.originalIndex}, 原始点索引: ${deviation.closestSDKIndex}")
                }
            }
        }
    }
    
    /**
     * 计算路线相似度
     * 
     * 核心逻辑：将 SDK 路线上的每个点，与原始路线进行比对
     * - 50米阈值用于 step[0]
     * - 10米阈值用于其他部分
     */
    private fun calculateRouteSimilarity(
        originalRoute: List<LatLng>,
        sdkRoute: List<LatLng>,
        sdkRouteLength: Int,
        step0PointCount: Int = 0
    ): RouteComparisonResult {
        // For each SDK point, finds the nearest original point near the previous match and counts
        // it as a deviation when it is farther than the tolerance. The route is consistent only
        // when there are no deviations.
        var totalDeviation = 0.0
        var maxDeviation = 0.0
        var deviationPoints = mutableListOf<DeviationPoint>()
        var matchedCount = 0
        
        val deviationThreshold = 10.0
        val step0Threshold = 50.0
        // With a count of 0 this is −1, so every index uses the 10 m threshold.
        val step0LastOriginalIndex = step0PointCount - 1
        
        // 滑动窗口搜索
        var lastClosestIndex = 0
        // The window runs from 12 points before the last match (50 / 4 in integer division) to 50
        // points after it, so matching follows the route forward.
        val windowSize = 50
        val expandStep = 100
        
        for ((sdkIndex, sdkCoord) in sdkRoute.withIndex()) {
            var minDistanceToRoute = Double.MAX_VALUE
            var closestIndexInOriginal = lastClosestIndex
            // With an empty original route, nothing is searched, so every SDK point is recorded as
            // a deviation of Double.MAX_VALUE.
            var closestOriginalCoord = originalRoute.getOrElse(lastClosestIndex) { originalRoute.firstOrNull() ?: LatLng(0.0, 0.0) }
            
            // 在窗口内搜索
            val searchStart = maxOf(0, lastClosestIndex - windowSize / 4)
            val searchEnd = minOf(originalRoute.size, lastClosestIndex + windowSize)
            
            for (i in searchStart until searchEnd) {
                val distance = calculateDistance(sdkCoord, originalRoute[i])
                if (distance < minDistanceToRoute) {
                    minDistanceToRoute = distance
                    closestIndexInOriginal = i
                    closestOriginalCoord = originalRoute[i]
                }
            }
            
            // 如果窗口内未找到较近的点，扩展搜索范围
            if (minDistanceToRoute > deviationThreshold * 5) {
                for (i in maxOf(0, searchStart - expandStep) until searchStart) {
                    val distance = calculateDistance(sdkCoord, originalRoute[i])
                    if (distance < minDistanceToRoute) {
                        minDistanceToRoute = distance
                        closestIndexInOriginal = i
                        closestOriginalCoord = originalRoute[i]
                    }
                }
                for (i in searchEnd until minOf(originalRoute.size, searchEnd + expandStep)) {
                    val distance = calculateDistance(sdkCoord, originalRoute[i])
                    if (distance < minDistanceToRoute) {
                        minDistanceToRoute = distance
                        closestIndexInOriginal = i
                        closestOriginalCoord = originalRoute[i]
                    }
                }
            }
            
            // Carrying the match forward keeps later SDK points from matching an earlier part of a
            // route that passes the same place twice.
            lastClosestIndex = closestIndexInOriginal
            
            totalDeviation += minDistanceToRoute
            if (minDistanceToRoute > maxDeviation) {
                maxDeviation = minDistanceToRoute
            }
            
            // 判断阈值：起点段使用50米，其他使用10米
            val currentThreshold = if (closestIndexInOriginal <= step0LastOriginalIndex) {
                step0Threshold
            } else {
                deviationThreshold
            }
            
            if (minDistanceToRoute <= currentThreshold) {
                matchedCount++
            } else {
                // originalIndex receives the SDK point's index, and closestSDKIndex and
                // closestSDKCoordinate receive the matched original point.
                deviationPoints.add(DeviationPoint(
                    coordinate = sdkCoord,
                    deviation = minDistanceToRoute,
                    originalIndex = sdkIndex,
                    closestSDKIndex = closestIndexInOriginal,
                    closestSDKCoordinate = closestOriginalCoord
                ))
            }
        }
        
        // An empty SDK route gives zero average and coverage and no deviations, so it counts as
        // consistent.
        val averageDeviation = if (sdkRoute.isEmpty()) 0.0 else totalDeviation / sdkRoute.size
        val coverageRate = if (sdkRoute.isEmpty()) 0.0 else matchedCount.toDouble() / sdkRoute.size
        val isConsistent = deviationPoints.isEmpty()
        
        return RouteComparisonResult(
            originalPointCount = originalRoute.size,
            sdkPointCount = sdkRoute.size,
            sdkRouteLength = sdkRouteLength,
            averageDeviation = averageDeviation,
            maxDeviation = maxDeviation,
            coverageRate = coverageRate,
            isConsistent = isConsistent,
            deviationPoints = deviationPoints.sortedByDescending { it.deviation }
        )
    }
    
    /**
     * 计算两点间距离（米）
     */
    private fun calculateDistance(p1: LatLng, p2: LatLng): Double {
        // Location.distanceBetween writes the distance in metres into results[0].
        val results = FloatArray(1)
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results)
        return results[0].toDouble()
    }
    
    // ========== 导航方法 ==========
    
    /**
     * 开始模拟器导航
     */
    fun startSimulatorNavigation(
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        waypoints: List<LocationPoint>,
        navigationSteps: List<NavigationStep>
    ) {
        Log.d(TAG, "🚗 开始模拟导航...")
        
        // With pre-calculation off and navigation on, onCalculateRouteSuccess starts simulated
        // navigation for each planned segment.
        isSimulatorMode = true
        isPreCalculateMode = false
        currentSegmentIndex = 0
        isNavigating = true
        
        // The reference route and steps are replaced, so later comparisons during navigation use
        // this route.
        originalRouteCoordinates = navigationSteps.flatMap { it.polylinePoints }
        optimizationNavigationSteps = navigationSteps
        segmentComparisonResults.clear()
        segmentSDKRoutes.clear()
        
        // Navigation re-extracts with the final pre-calculation threshold (0 before any run) and
        // default point indices. The point selections found during optimisation are not reused.
        extractWaypointsWithInfo(navigationSteps, currentDistanceThreshold)
        
        val extractedWaypoints = currentWaypointInfos.map { info ->
            val safeIndex = minOf(info.selectedPointIndex, maxOf(0, info.availablePoints.size - 1))
            info.availablePoints.getOrElse(safeIndex) { info.coordinate }
        }
        
        prepareNavigationWithExtractedWaypoints(startPoint, endPoint, extractedWaypoints)
        prepareSegmentOriginalRoutes(navigationSteps)
        
        // Plans segment 0. Navigation starts only when its route arrives.
        startSegmentNavigation(0)
    }
    
    /**
     * 开始实时导航（GPS）
     */
    fun startRealtimeNavigation(
        startPoint: LocationPoint,
        endPoint: LocationPoint,
        waypoints: List<LocationPoint>,
        navigationSteps: List<NavigationStep>
    ) {
        Log.d(TAG, "🚗 开始实时导航...")
        
        // Same flow as the simulator entry point, except the mode flag makes
        // onCalculateRouteSuccess start GPS navigation.
        isSimulatorMode = false
        isPreCalculateMode = false
        currentSegmentIndex = 0
        isNavigating = true
        
        originalRouteCoordinates = navigationSteps.flatMap { it.polylinePoints }
        optimizationNavigationSteps = navigationSteps
        segmentComparisonResults.clear()
        segmentSDKRoutes.clear()
        
        // Extracts at the threshold left by the last pre-calculation, or 0 if none has run.
        extractWaypointsWithInfo(navigationSteps, currentDistanceThreshold)
        
        val extractedWaypoints = currentWaypointInfos.map { info ->
            val safeIndex = minOf(info.selectedPointIndex, maxOf(0, info.availablePoints.size - 1))
            info.availablePoints.getOrElse(safeIndex) { info.coordinate }
        }
        
        prepareNavigationWithExtractedWaypoints(startPoint, endPoint, extractedWaypoints)
        prepareSegmentOriginalRoutes(navigationSteps)
        
        startSegmentNavigation(0)
    }
    
    /**
     * 开始某个分段的导航
     */
    private fun startSegmentNavigation(index: Int) {
        // Reached from continueToNextSegment or a direct call. An index past the end finishes
        // navigation.
        if (index >= navigationSegments.size) {
            finishNavigation()
            return
        }
        
        currentSegmentIndex = index
        val segment = navigationSegments[index]
        
        Log.d(TAG, "┌══════════════════════════════════════════════════════════════╗")
        Log.d(TAG, "║  📍 [导航] 开始第 ${index + 1}/${navigationSegments.size} 段导航                        ║")
        Log.d(TAG, "╠══════════════════════════════════════════════════════════════╣")
        Log.d(TAG, "║  途经点数量: ${segment.waypoints.size}")
        Log.d(TAG, "╚══════════════════════════════════════════════════════════════╝")
        
        // The delegate hears about the segment before its route request is sent.
        delegate?.onWillStartSegment(index, navigationSegments.size)
        
        val start = NaviLatLng(segment.startPoint.latitude, segment.startPoint.longitude)
        val end = NaviLatLng(segment.endPoint.latitude, segment.endPoint.longitude)
        val waypoints = segment.waypoints.map { 
            NaviLatLng(it.latitude, it.longitude) 
        }
        
        sdkRequestStartTime = System.currentTimeMillis()
        Log.d(TAG, "⏱️ [性能监控] 导航 SDK calculateDriveRoute 开始调用")
        
        // 算路策略 2001
        aMapNavi.calculateDriveRoute(listOf(start), listOf(end), waypoints, 2001)
    }
    
    /**
     * 到达目的地后继续下一段
     */
    private fun continueToNextSegment() {
        // Moves to the next segment only if one remains. Otherwise navigation ends.
        if (currentSegmentIndex < navigationSegments.size - 1) {
            startSegmentNavigation(currentSegmentIndex + 1)
        } else {
            finishNavigation()
        }
    }
    
    /**
     * 完成导航
     */
    private fun finishNavigation() {
        Log.d(TAG, "🎉 全部导航完成！")
        // Clearing the flag makes later arrival callbacks only log instead of advancing segments.
        isNavigating = false
        delegate?.onFinishNavigation()
    }
    
    /**
     * 停止导航
     */
    fun stopNavigation() {
        Log.d(TAG, "⏹ 停止导航")
        // Stopping also turns off pre-calculation mode, so a route result that arrives later does
        // not continue a chain.
        aMapNavi.stopNavi()
        isNavigating = false
        isPreCalculateMode = false
    }
    
    /**
     * 销毁
     */
    fun destroy() {
        // The listener is removed before the SDK singleton is destroyed. Clearing cachedInstance
        // makes the next getInstance create a new service and SDK instance.
        aMapNavi.removeAMapNaviListener(this)
        AMapNavi.destroy()
        cachedInstance = null
    }
    
    // ========== AMapNaviListener 实现 ==========
    
    override fun onCalculateRouteSuccess(ints: IntArray?) {
        // The time is measured from sdkRequestStartTime, which both pre-calculation and navigation
        // set just before their requests.
        val sdkRequestEndTime = System.currentTimeMillis()
        val sdkRequestDuration = sdkRequestEndTime - sdkRequestStartTime
        
        Log.d(TAG, "┌══════════════════════════════════════════════════════════════╗")
        Log.d(TAG, "║  ✅ [性能监控] SDK 算路成功回调                                 ║")
        Log.d(TAG, "╠══════════════════════════════════════════════════════════════╣")
        Log.d(TAG, "║  分段: ${currentSegmentIndex + 1}/${navigationSegments.size}")
        Log.d(TAG, "║  SDK请求耗时: ${sdkRequestDuration}ms (${sdkRequestDuration/1000.0}秒)")
        Log.d(TAG, "║  isPreCalculateMode=$isPreCalculateMode, isNavigating=$isNavigating")
        Log.d(TAG, "╚══════════════════════════════════════════════════════════════╝")
        
        val compareStartTime = System.currentTimeMillis()
        // Every successful route is compared and stored, including during navigation, so the
        // segment lists also fill while navigating.
        compareRouteWithSDK()
        val compareEndTime = System.currentTimeMillis()
        val compareDuration = compareEndTime - compareStartTime
        Log.d(TAG, "⏱️ [性能监控] compareRouteWithSDK 耗时: ${compareDuration}ms")
        
        // Pre-calculation chains to the next segment, or finishes after the last one.
        if (isPreCalculateMode) {
            val nextIndex = currentSegmentIndex + 1
            if (nextIndex < navigationSegments.size) {
                preCalculateSegment(nextIndex)
            } else {
                finishPreCalculate()
            }
        } else if (isNavigating) {
            Log.d(TAG, "🚗 AMapNaviService 启动导航, isSimulatorMode=$isSimulatorMode")
            // Navigation starts only when this service owns it. When both flags are off, the route
            // is left for other code to start.
            if (isSimulatorMode) {
                // 2: 模拟导航
                aMapNavi.startNavi(2)
            } else {
                // 1: GPS 导航
                aMapNavi.startNavi(1)
            }
        } else {
            Log.d(TAG, "⏸️ AMapNaviService 不启动导航（由 NavigationActivity 控制）")
        }
    }
    
    /**
     * 对比 SDK 规划的路线
     */
    private fun compareRouteWithSDK() {
        // Without a path nothing is appended, so the segment lists end up one entry short.
        val path = aMapNavi.naviPath ?: run {
            Log.w(TAG, "⚠️ SDK没有返回路线数据")
            return
        }
        
        val coordList = path.coordList
        val sdkCoordinates = coordList.map { LatLng(it.latitude, it.longitude) }
        
        // 调试日志
        val curSegment = navigationSegments.getOrNull(currentSegmentIndex)
        // Logs how far the requested start lies from the SDK's start point and first route point.
        // It does not change the comparison.
        if (curSegment != null && sdkCoordinates.isNotEmpty()) {
            val inputStart = curSegment.startPoint
            val sdkStartPointRaw = path.startPoint
            val sdkFirstPoint = sdkCoordinates.first()
            
            val inputToSDKStart = if (sdkStartPointRaw != null) {
                calculateDistance(inputStart, LatLng(sdkStartPointRaw.latitude, sdkStartPointRaw.longitude))
            } else 0.0
            val inputToSDKFirst = calculateDistance(inputStart, sdkFirstPoint)
            val sdkStartToFirst = if (sdkStartPointRaw != null) {
                calculateDistance(LatLng(sdkStartPointRaw.latitude, sdkStartPointRaw.longitude), sdkFirstPoint)
            } else 0.0
            
            Log.d(TAG, "┌────────────────────────────────────────────────────────")
            Log.d(TAG, "│ 📍 起点详细对比（分段 ${currentSegmentIndex + 1}）")
            Log.d(TAG, "├────────────────────────────────────────────────────────")
            val inStartLng = String.format("%.6f", inputStart.longitude)
            val inStartLat = String.format("%.6f", inputStart.latitude)
            Log.d(TAG, "│ 1️⃣ 传入起点:     ($inStartLng, $inStartLat)")
            
            if (sdkStartPointRaw != null) {
                val rawLng = String.format("%.6f", sdkStartPointRaw.longitude)
                val rawLat = String.format("%.6f", sdkStartPointRaw.latitude)
                Log.d(TAG, "│ 2️⃣ SDK搜索起点:  ($rawLng, $rawLat)")
            } else {
                Log.d(TAG, "│ 2️⃣ SDK搜索起点:  null")
            }
            val firstLng = String.format("%.6f", sdkFirstPoint.longitude)
            val firstLat = String.format("%.6f", sdkFirstPoint.latitude)
            Log.d(TAG, "│ 3️⃣ SDK路线第一点: ($firstLng, $firstLat)")
            Log.d(TAG, "├────────────────────────────────────────────────────────")
            val inputSdkStartStr = String.format("%.2f", inputToSDKStart)
            Log.d(TAG, "│ 📏 传入起点 → SDK搜索起点: ${inputSdkStartStr}米")
            val inputSdkFirstStr = String.format("%.2f", inputToSDKFirst)
            Log.d(TAG, "│ 📏 传入起点 → SDK路线第一点: ${inputSdkFirstStr}米")
            val sdkStartFirstStr = String.format("%.2f", sdkStartToFirst)
            Log.d(TAG, "│ 📏 SDK搜索起点 → SDK路线第一点: ${sdkStartFirstStr}米")
            Log.d(TAG, "└────────────────────────────────────────────────────────")
        }
        
        segmentSDKRoutes.add(sdkCoordinates)
        
        // If no slice exists for this segment, the whole original polyline is used as the
        // reference.
        val currentOriginalRoute = if (currentSegmentIndex < segmentOriginalRoutes.size) {
            segmentOriginalRoutes[currentSegmentIndex]
        } else {
            originalRouteCoordinates
        }
        
        // Only segment 0 begins with step 0, so the 50 m tolerance applies only there.
        val step0ForCompare = if (currentSegmentIndex == 0) {
            optimizationNavigationSteps.firstOrNull()
        } else null
        val step0PointCount = step0ForCompare?.polylinePoints?.size ?: 0
        
        val segmentResult = calculateRouteSimilarity(
            currentOriginalRoute,
            sdkCoordinates,
            path.allLength,
            step0PointCount
        )
        segmentComparisonResults.add(segmentResult)
        
        // After the last segment, the overall result is also computed here. finishPreCalculate
        // computes it again with the same inputs.
        if (currentSegmentIndex == navigationSegments.size - 1) {
            calculateOverallComparison()
        }
    }
    
    /**
     * A failure during pre-calculation ends it with a null callback. The delegate is told about
     * the failure in every mode.
     */
    override fun onCalculateRouteFailure(errorInfo: Int) {
        val sdkRequestEndTime = System.currentTimeMillis()
        val sdkRequestDuration = sdkRequestEndTime - sdkRequestStartTime
        
        Log.e(TAG, "┌══════════════════════════════════════════════════════════════╗")
        Log.e(TAG, "║  ❌ [性能监控] SDK 算路失败回调                                 ║")
        Log.e(TAG, "╠══════════════════════════════════════════════════════════════╣")
        Log.e(TAG, "║  分段: ${currentSegmentIndex + 1}/${navigationSegments.size}")
        Log.e(TAG, "║  SDK请求耗时: ${sdkRequestDuration}ms (${sdkRequestDuration/1000.0}秒)")
        Log.e(TAG, "║  错误码: $errorInfo")
        Log.e(TAG, "╚══════════════════════════════════════════════════════════════╝")
        
        if (isPreCalculateMode) {
            isPreCalculateMode = false
            preCalculateCallback?.invoke(null)
            preCalculateCallback = null
        }
        
        delegate?.onFailWithError(Exception("算路失败，错误码: $errorInfo"))
    }
    
    /**
     * Segments advance here only when this service started navigation itself.
     */
    override fun onArriveDestination() {
        Log.d(TAG, "🏁 到达目的地，当前分段: ${currentSegmentIndex + 1}/${navigationSegments.size}, isNavigating=$isNavigating")
        if (isNavigating) {
            handleArriveDestination()
        } else {
            Log.d(TAG, "📍 isNavigating=false，由 NavigationActivity 处理分段切换")
        }
    }
    
    /**
     * Non-final segments continue after a one-second delay on the main looper. The last segment
     * finishes navigation right away.
     */
    private fun handleArriveDestination() {
        if (currentSegmentIndex < navigationSegments.size - 1) {
            Log.d(TAG, "📍 准备进入下一段导航...")
            Handler(Looper.getMainLooper()).postDelayed({
                continueToNextSegment()
            }, 1000)
        } else {
            finishNavigation()
        }
    }
    
    // ========== 导航信息回调 ==========
    
    override fun onNaviInfoUpdate(naviInfo: NaviInfo?) {
        // Every SDK update is passed on together with this service's segment position, so totals
        // refer to the current segmented route.
        naviInfo?.let {
            val status = NaviStatusInfo(
                currentRoadName = it.currentRoadName ?: "",
                nextRoadName = it.nextRoadName ?: "",
                routeRemainDistance = it.pathRetainDistance,
                routeRemainTime = it.pathRetainTime,
                segmentRemainDistance = it.curStepRetainDistance,
                currentSegment = currentSegmentIndex,
                totalSegments = navigationSegments.size
            )
            delegate?.onUpdateNaviInfo(status)
        }
    }

    // ========== AMapNaviListener 其他回调 ==========
    
    override fun onCalculateRouteFailure(result: AMapCalcRouteResult?) {}
    override fun onLocationChange(location: AMapNaviLocation?) {}
    /**
     * Route results are handled in the IntArray overload above, so this overload does nothing.
     */
    override fun onCalculateRouteSuccess(result: AMapCalcRouteResult?) {}
    override fun onGetNavigationText(type: Int, text: String?) {}
    override fun onGetNavigationText(text: String?) {}
    /**
     * The end of a simulated run is handled like arrival, so simulated navigation also advances
     * through the segments.
     */
    override fun onEndEmulatorNavi() {
        Log.d(TAG, "🏁 模拟导航结束, isNavigating=$isNavigating")
        if (isNavigating) {
            handleArriveDestination()
        } else {
            Log.d(TAG, "📍 isNavigating=false，由 NavigationActivity 处理分段切换")
        }
    }
    override fun onReCalculateRouteForYaw() {}
    override fun onReCalculateRouteForTrafficJam() {}
    override fun onArrivedWayPoint(wayPointIndex: Int) {}
    override fun onGpsOpenStatus(enabled: Boolean) {}
    override fun updateCameraInfo(cameras: Array<out AMapNaviCameraInfo>?) {}
    override fun updateIntervalCameraInfo(cameras: AMapNaviCameraInfo?, times: AMapNaviCameraInfo?, distance: Int) {}
    override fun onServiceAreaUpdate(infos: Array<out AMapServiceAreaInfo>?) {}
    override fun showCross(cross: AMapNaviCross?) {}
    override fun hideCross() {}
    override fun showModeCross(cross: AMapModelCross?) {}
    override fun hideModeCross() {}
    override fun showLaneInfo(laneInfos: Array<out AMapLaneInfo>?, laneBackgroundInfo: ByteArray?, laneRecommendInfo: ByteArray?) {}
    override fun showLaneInfo(laneInfo: AMapLaneInfo?) {}
    override fun hideLaneInfo() {}
    override fun notifyParallelRoad(parallelRoadType: Int) {}
    override fun OnUpdateTrafficFacility(infos: Array<out AMapNaviTrafficFacilityInfo>?) {}
    override fun OnUpdateTrafficFacility(info: AMapNaviTrafficFacilityInfo?) {}
    override fun updateAimlessModeStatistics(info: AimLessModeStat?) {}
    override fun updateAimlessModeCongestionInfo(info: AimLessModeCongestionInfo?) {}
    override fun onPlayRing(type: Int) {}
    override fun onNaviRouteNotify(routeNotifyData: AMapNaviRouteNotifyData?) {}
    override fun onGpsSignalWeak(hasWeak: Boolean) {}
    override fun onInitNaviFailure() {}
    override fun onInitNaviSuccess() {}
    override fun onStartNavi(type: Int) {}
    override fun onTrafficStatusUpdate() {}
}
