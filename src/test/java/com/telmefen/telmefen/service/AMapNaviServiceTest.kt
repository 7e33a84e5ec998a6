/*
 * Exercises AMapNaviService's route pre-calculation and segmented simulated navigation on a local
 * metre grid east and north of a point in Beijing. Tests build NavigationSteps from straight
 * lines, hand them to preCalculateAndCompare and wait for its callback on the main looper. A proxy
 * listener added after the service's own listener records the service's segments at every
 * successful route calculation, so the sequence of tried waypoint configurations can be checked.
 * The route cache is read straight from the "route_cache_prefs" preferences with Gson, and
 * tearDown resets the singletons and the navigation engine after each test.
 */
package com.telmefen.telmefen.service

import android.content.Context
import android.os.Looper
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.google.gson.Gson
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.model.NaviStatusInfo
import com.telmefen.telmefen.model.NavigationSegment
import com.telmefen.telmefen.model.NavigationStep
import com.telmefen.telmefen.model.RouteComparisonResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Locale
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * AMapNaviService 的预算路与分段导航（引擎是 stubs/amap 的替身：起点 → 途经点 → 终点 的直线，每 ~10 米一个点）。
 * 路线画在北京的局部平面上：at(东, 北) 以米为单位。
 */
@RunWith(RobolectricTestRunner::class)
class AMapNaviServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so after reset the next use obtains the new instance instead of keeping a stale
     * one.
     */
    private val service get() = AMapNaviService.getInstance(app)

    @After
    fun tearDown() = TestSupport.reset()

    /**
     * One degree of latitude is taken as 111,320 m, and longitude is scaled by cos 39.9°, about
     * 0.767. For example, 100 m east adds about 0.00117° of longitude.
     */
    private fun at(east: Double, north: Double = 0.0) =
        LatLng(39.9 + north / 111_320.0, 116.3 + east / (111_320.0 * cos(Math.toRadians(39.9))))

    /** Points straight from (x0, y0) to (x1, y1), one every [every] metres. */
    private fun line(x0: Double, y0: Double, x1: Double, y1: Double, every: Double = 5.0): List<LatLng> {
        // n is the length divided by the spacing, rounded, and both ends are included. A 20 m line
        // at 5 m therefore gives n = 4 and five points.
        val n = (hypot(x1 - x0, y1 - y0) / every).roundToInt()
        return (0..n).map { at(x0 + (x1 - x0) * it / n, y0 + (y1 - y0) * it / n) }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, and each point is written longitude first,
     * as NavigationStep's parser expects.
     */
    private fun step(instruction: String, points: List<LatLng>, distance: Int = 100) = NavigationStep(instruction = instruction,
        distance = distance, polyline = points.joinToString(";") { String.format(Locale.US, "%.7f,%.7f", it.longitude, it.latitude) })

    private fun step(instruction: String, x0: Double, y0: Double, x1: Double, y1: Double, every: Double = 5.0, distance: Int = 100) =
        step(instruction, line(x0, y0, x1, y1, every), distance)

    private fun place(p: LatLng) = LocationPoint(name = "", address = "", latitude = p.latitude, longitude = p.longitude)

    /** Starts from the steps' first point and ends at their last one unless [start] is given. */
    private fun preCalculate(steps: List<NavigationStep>, start: LatLng = steps.first().polylinePoints.first()): RouteComparisonResult? {
        // The callback sets these while waitUntil idles the main looper, so they are read only
        // after it has run.
        var done = false
        var result: RouteComparisonResult? = null
        service.preCalculateAndCompare(place(start), place(steps.last().polylinePoints.last()), emptyList(), steps) {
            result = it
            done = true
        }
        TestSupport.waitUntil("pre-calculation") { done }
        return result
    }

    /** The service's segments at each engine route, in order. */
    private fun recordRoutes(): List<List<NavigationSegment>> {
        val seen = mutableListOf<List<NavigationSegment>>()
        // A proxy sends equals, hashCode and toString through this handler as well, so they are
        // answered by identity here. onCalculateRouteSuccess with an IntArray argument snapshots
        // the service's current segments, and every other callback does nothing.
        val probe = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AMapNaviListener::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args!![0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "probe"
                "onCalculateRouteSuccess" -> { if (args!![0] is IntArray) seen += service.navigationSegments; null }
                else -> null
            }
        } as AMapNaviListener
        service // 服务先注册自己的监听，探针排在它后面
        AMapNavi.getInstance(app).addAMapNaviListener(probe)
        return seen
    }

    /**
     * Each value in this file is a JSON RouteCache, and the map yields one entry per stored route.
     */
    private fun cachedRoutes(): List<RouteCache> =
        app.getSharedPreferences("route_cache_prefs", Context.MODE_PRIVATE).all.values.map { Gson().fromJson(it as String, RouteCache::class.java) }

    @Test
    fun similarityTolerances() {
        // 起点在路线北侧，SDK 直线斜着回到路线：step[0] 范围内容差 50 米，其余 10 米
        val longFirst = listOf(step("向东出发", 0.0, 0.0, 500.0, 0.0), step("直行", 500.0, 0.0, 600.0, 0.0))
        // The start is 30 m north of the line. Because step 0 is 500 m long, its 50 m tolerance
        // covers the diagonal back to the route, so the route is consistent with a maximum
        // deviation of about 30 m.
        val consistent = preCalculate(longFirst, at(0.0, 30.0))!!
        assertTrue(consistent.isConsistent)
        assertEquals(1.0, consistent.coverageRate, 0.0)
        assertEquals(30.0, consistent.maxDeviation, 1.0)

        val shortFirst = listOf(step("出发", 0.0, 0.0, 20.0, 0.0), step("直行向东", 20.0, 0.0, 600.0, 0.0))
        // Here step 0 is only 20 m long, so the diagonal from 14 m north runs past it, and the
        // later points are held to 10 m.
        val inconsistent = preCalculate(shortFirst, at(0.0, 14.0))!!
        assertFalse(inconsistent.isConsistent)
        assertTrue(inconsistent.coverageRate < 1.0)
        val deviations = inconsistent.deviationPoints
        assertTrue(deviations.isNotEmpty())
        assertEquals(deviations.sortedByDescending { it.deviation }, deviations)
        // 偏离点都在 step[0]（原始点 0..4）之外、超过 10 米
        assertTrue(deviations.all { it.closestSDKIndex > 4 && it.deviation > 10.0 })
        assertEquals(listOf(inconsistent), service.segmentComparisonResults)
        // 没有途经点可调整：直接给出不一致的结果，并缓存为不一致
        assertEquals(setOf(true to "", false to ""), cachedRoutes().map { it.isConsistent to it.waypointConfig }.toSet())
        // 另一条路线刚算出一致结果：缓存命中的路线仍给出它自己的结果
        assertTrue(preCalculate(longFirst)!!.isConsistent)
        assertFalse(preCalculate(shortFirst, at(0.0, 14.0))!!.isConsistent)
    }

    @Test
    fun waypointSearchTriesNearbyPointsUntilConsistent() {
        // L 形：向东 400 米后左转向北 300 米；左转 step 的点间隔 15 米，默认取第 3 个点（北 30 米）会切角
        val steps = listOf(
            step("向东出发", 0.0, 0.0, 10.0, 0.0),
            step("直行", 10.0, 0.0, 400.0, 0.0),
            step("左转进入北路", 400.0, 0.0, 400.0, 300.0, every = 15.0, distance = 300)
        )
        // The probe is attached before pre-calculation so that every route the engine computes is
        // recorded.
        val routes = recordRoutes()
        val result = preCalculate(steps)!!
        assertTrue(result.isConsistent)
        // The turn step's points lie every 15 m north of the corner, so turn[2] is 30 m up and
        // only turn[0], at the corner itself, keeps the route on the L.
        val turn = steps[2].polylinePoints
        // 依次尝试第 2、1、0 个点，拐角处的点一致
        assertEquals(listOf(listOf(turn[2]), listOf(turn[1]), listOf(turn[0])), routes.map { it.single().waypoints })
        // The config "2:0" matches step 2 with point 0. Threshold 0 means no step was dropped by
        // distance.
        assertEquals(listOf(Triple("2:0", 0, true)), cachedRoutes().map { Triple(it.waypointConfig, it.distanceThreshold, it.isConsistent) })
    }

    @Test
    fun thresholdRaisedToMergeSegments() {
        // 20 个转向 step（超过每段 16 个途经点）：阈值 0 分两段；阈值 100 去掉 50 米的 step，剩 10 个、一段
        val steps = listOf(step("向东出发", 0.0, 0.0, 10.0, 0.0)) + (1..20).map {
            // Each turn step is 40 m long with nine points, so point 2 lies 10 m in. Odd-numbered
            // steps carry a distance of 50 and even ones 300.
            step("右转进入第${it}路", 10.0 + (it - 1) * 40, 0.0, 10.0 + it * 40, 0.0, distance = if (it % 2 == 1) 50 else 300)
        }
        val routes = recordRoutes()
        val result = preCalculate(steps)!!
        assertTrue(result.isConsistent)
        // There are three calculations: two segments at threshold 0, where 20 waypoints exceed 16
        // per segment, then two again, then one segment once threshold 100 drops the ten 50 m
        // steps.
        assertEquals(listOf(2, 2, 1), routes.map { it.size })

        val picked = steps.drop(1).map { it.polylinePoints[2] }
        // The first segment holds 16 waypoints and ends at the 17th pick, where the second segment
        // starts with the last three picks as waypoints.
        val (first, second) = routes[0]
        assertEquals(steps[0].polylinePoints[0], first.startPoint)
        assertEquals(picked.subList(0, 16), first.waypoints)
        assertEquals(picked[16], first.endPoint)
        assertEquals(picked[16], second.startPoint)
        assertEquals(picked.subList(17, 20), second.waypoints)
        assertEquals(steps.last().polylinePoints.last(), second.endPoint)
        // The steps kept at threshold 100 are the even steps 2 to 20, which sit at the odd indexes
        // of picked.
        assertEquals(picked.filterIndexed { i, _ -> i % 2 == 1 }, service.navigationSegments.single().waypoints)

        val cache = cachedRoutes().single()
        assertEquals(100, cache.distanceThreshold)
        // The config lists only the kept steps, each at point 2, for example "2:2,4:2,…,20:2".
        assertEquals((2..20 step 2).joinToString(",") { "$it:2" }, cache.waypointConfig)

        // 导航按阈值 100 分成一段，全程对比只用导航自己的路线
        fun navigate() {
            service.startSimulatorNavigation(place(steps[0].polylinePoints[0]), place(steps.last().polylinePoints.last()), emptyList(), steps)
            // Five minutes of looper time lets the simulated run finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        }
        navigate()
        assertEquals(1, service.navigationSegments.size)
        assertEquals(1, service.segmentComparisonResults.size)
        // 算过另一条路线后，缓存命中仍按缓存的阈值 100 导航
        preCalculate(listOf(step("向东出发", 0.0, 0.0, 10.0, 0.0), step("直行", 10.0, 0.0, 300.0, 0.0)))
        preCalculate(steps)
        navigate()
        assertEquals(1, service.navigationSegments.size)
    }

    @Test
    fun fallsBackToBestConsistentConfig() {
        // 阈值 0：21 个途经点、两段、一致；阈值 100 去掉 50 米的左转 step，路线切角，第 20 步的 9 个点都试过仍不一致，回退到阈值 0 的配置
        val steps = listOf(step("向东出发", 0.0, 0.0, 10.0, 0.0)) +
            (1..20).map { step("右转进入第${it}路", 10.0 + (it - 1) * 40, 0.0, 10.0 + it * 40, 0.0, distance = 300) } +
            step("直行", 810.0, 0.0, 850.0, 0.0, distance = 40) +
            step("左转进入北路", listOf(at(850.0), at(850.0, 1.0)) + line(850.0, 2.0, 850.0, 300.0, every = 15.0), distance = 50)
        val routes = recordRoutes()
        assertTrue(preCalculate(steps)!!.isConsistent)
        // All 22 recorded calculations use two segments. The last one equals the first, so the
        // service recalculated the threshold-0 configuration to fall back to it.
        assertEquals(22, routes.size)
        assertTrue(routes.all { it.size == 2 })
        assertEquals(routes.first(), routes.last())
        assertEquals(routes.first(), service.navigationSegments)
        val cache = cachedRoutes().single()
        // The threshold-0 config uses steps 1 to 20 and step 22 at point 2. Step 21 is a straight
        // step, so it contributes no waypoint.
        assertEquals(Triple(0, true, ((1..20) + 22).joinToString(",") { "$it:2" }), Triple(cache.distanceThreshold, cache.isConsistent, cache.waypointConfig))
    }

    @Test
    fun secondPreCalculationUsesRouteCache() {
        val steps = listOf(step("向东出发", 0.0, 0.0, 20.0, 0.0), step("右转进入甲路", 20.0, 0.0, 300.0, 0.0, distance = 280))
        // Points are 5 m apart, so turn[2] lies 10 m into the turn step.
        val turn = steps[1].polylinePoints
        assertTrue(preCalculate(steps)!!.isConsistent)
        assertEquals(listOf(turn[2]), service.navigationSegments.single().waypoints)
        val saved = cachedRoutes().single()
        assertEquals("1:2", saved.waypointConfig)

        // 同一路线再算：直接用缓存里的配置（这里改成第 5 个点），只算一次，不重写缓存
        val prefs = app.getSharedPreferences("route_cache_prefs", Context.MODE_PRIVATE)
        val key = prefs.all.keys.single()
        // Changing the stored config to "1:4" and then seeing turn[4] as the only waypoint shows
        // that the cached config was used.
        prefs.edit().putString(key, Gson().toJson(saved.copy(waypointConfig = "1:4"))).commit()
        val routes = recordRoutes()
        assertTrue(preCalculate(steps)!!.isConsistent)
        assertEquals(listOf(listOf(turn[4])), routes.map { it.single().waypoints })
        assertEquals(saved.copy(waypointConfig = "1:4"), cachedRoutes().single())

        // 指令变了（路线哈希不同）：不用缓存，重新计算并保存
        val changed = listOf(steps[0], steps[1].copy(instruction = "右转进入乙路"))
        preCalculate(changed)
        assertEquals(listOf(turn[2]), service.navigationSegments.single().waypoints)
        assertEquals("1:2", cachedRoutes().single().waypointConfig)
        // The cache ends with one entry, the new route's, and its hash differs from the old one.
        assertTrue(cachedRoutes().single().routeHash != saved.routeHash)
    }

    @Test
    fun simulatedNavigationRunsSegmentBySegment() {
        // 每个 step 20 米、5 个点；转向词（转/靠右/右前/左前）和“进入辅路”之后的一步取第 3 个点
        var x = 0.0
        // x advances by each step's length, so the steps join end to end along the east axis.
        fun next(instruction: String, length: Double = 20.0) = step(instruction, x, 0.0, x + length, 0.0).also { x += length }
        val kinds = listOf("右转进入甲路", "靠右行驶", "向右前方行驶", "向左前方行驶")
        val steps = mutableListOf(next("向东出发"))
        (0 until 33).forEach { steps += next(kinds[it % 4]) }
        steps += next("进入辅路")
        steps += next("直行")
        steps += NavigationStep(instruction = "右转", distance = 0, polyline = "") // 没有点：跳过
        steps += next("左转", 5.0) // 两个点：取第 2 个
        steps += NavigationStep(instruction = "右转", distance = 5, polyline = steps.last().polyline.substringAfter(";")) // 与上一个途经点相同：去重
        steps += next("直行到达终点")
        // The picks are point 2 of steps 1 to 33, point 2 of step 35 (the step after the side-road
        // step), and point 1 of the two-point step 37. Step 34 is not picked, step 36 has no
        // points, and step 38 repeats step 37's point, which makes 35 picks in all.
        val picked = steps.subList(1, 34).map { it.polylinePoints[2] } + steps[35].polylinePoints[2] + steps[37].polylinePoints[1]
        assertEquals(35, picked.size)

        val starts = mutableListOf<Pair<Int, Int>>()
        val infos = mutableSetOf<Pair<Int, Int>>()
        var finished = 0
        // The delegate records each segment start, each distinct segment pair in the info updates
        // and the number of finishes, and any reported error fails the test.
        service.delegate = object : AMapNaviServiceDelegate {
            override fun onWillStartSegment(index: Int, total: Int) { starts += index to total }
            override fun onUpdateNaviInfo(info: NaviStatusInfo) { infos += info.currentSegment to info.totalSegments }
            override fun onFinishNavigation() { finished++ }
            override fun onFailWithError(error: Exception) { throw AssertionError(error) }
        }
        val end = steps.last().polylinePoints.last()
        service.startSimulatorNavigation(place(steps[0].polylinePoints[0]), place(end), emptyList(), steps)
        // The service reports that it is navigating as soon as the start call returns, before the
        // looper runs.
        assertTrue(service.isNavigating)

        // 35 个点按 16 个一组：16 + 15 + 2 个途经点，后一段从前一段的终点开始
        val (s0, s1, s2) = service.navigationSegments.also { assertEquals(3, it.size) }
        assertEquals(picked.subList(0, 16), s0.waypoints)
        assertEquals(picked[16], s0.endPoint)
        assertEquals(picked[16], s1.startPoint)
        assertEquals(picked.subList(17, 32), s1.waypoints)
        assertEquals(picked[32], s1.endPoint)
        assertEquals(picked[32], s2.startPoint)
        assertEquals(picked.subList(33, 35), s2.waypoints)
        assertEquals(end, s2.endPoint)

        // Running the looper drives all three segments in order and ends with a single finish,
        // after which navigation is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(listOf(0 to 3, 1 to 3, 2 to 3), starts)
        assertEquals(setOf(0 to 3, 1 to 3, 2 to 3), infos)
        assertEquals(1, finished)
        assertFalse(service.isNavigating)
    }
}
