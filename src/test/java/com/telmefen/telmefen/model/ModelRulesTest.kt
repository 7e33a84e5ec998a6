/*
 * Checks model rules that need no server: the camera type chosen from name keywords in a fixed
 * order, [lon, lat] positions with a fallback point, "lon,lat;…" polyline parsing, the route
 * comparison summary text, and the remaining distance and time texts for navigation. The only
 * shared state is the set of app singletons, which tearDown resets after each test.
 */
package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng
import com.telmefen.telmefen.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 模型规则：探头类型与坐标、polyline 解析、路线比较摘要、导航剩余距离/时间文字。
 * Robolectric gives the app's String.format its en-US locale.
 */
@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun cameraTypeAndCoordinateRules() {
        // 顺序：已废弃 > 六环外 > 二环内 > 其余六环内
        fun camera(name: String, position: List<Double> = listOf(116.4, 39.9)) = CameraPoint(1, name, position)
        // A name holding both 六环外 and 已废弃 is DISCARD, one holding 二环内 and 六环外 is SIX_RING_OUT, and
        // a name with no keyword falls to SIX_RING_IN.
        assertEquals(CameraType.DISCARD, camera("六环外-已废弃-顺义").cameraType)
        assertEquals(CameraType.SIX_RING_OUT, camera("二环内-六环外-怀柔").cameraType)
        assertEquals(CameraType.TWO_RING_IN, camera("二环内-西单").cameraType)
        assertEquals(CameraType.SIX_RING_IN, camera("国贸桥东").cameraType)
        // position 是 [lon, lat]，多余的项忽略；不足两项时用北京的默认点
        assertEquals(LatLng(40.1, 116.7), camera("x", listOf(116.7, 40.1, 9.0)).coordinate)
        assertEquals(LatLng(39.9, 116.4), camera("x", listOf(116.7)).coordinate)

        assertEquals(CameraType.DISCARD, ShowPoint(2, "二环内-已废弃").cameraType)
        assertEquals(CameraType.SIX_RING_OUT, ShowPoint(2, "六环外-二环内").cameraType)
        assertEquals(CameraType.TWO_RING_IN, ShowPoint(2, "二环内-东四").cameraType)
        assertEquals(CameraType.SIX_RING_IN, ShowPoint(2, "望京").cameraType)
        assertEquals(LatLng(40.2, 116.2), ShowPoint(2, "x", listOf(116.2, 40.2)).getCoordinate())
        // ShowPoint also takes a null position and falls back to the same point. Its displayTime
        // is empty when no time is given.
        assertEquals(LatLng(39.9, 116.4), ShowPoint(2, "x", null).getCoordinate())
        assertEquals(LatLng(39.9, 116.4), ShowPoint(2, "x", listOf(116.2)).getCoordinate())
        assertEquals("", ShowPoint(2, "x").displayTime)
        assertEquals("2026-12-16", ShowPoint(2, "x", time = "2026-12-16").displayTime)
    }

    @Test
    fun polylineParsing() {
        fun points(polyline: String) = NavigationStep(distance = 0, polyline = polyline).polylinePoints
        // "经度,纬度" 换成 LatLng(纬度, 经度)；不成对或不是数字的片段丢弃
        assertEquals(
            listOf(LatLng(39.1, 116.1), LatLng(39.5, 116.5), LatLng(39.6, 116.6)),
            points("116.1,39.1;bad;116.2;x,39.3;116.4,y;116.5,39.5,7;;116.6,39.6;")
        )
        // The piece "116.5,39.5,7" is kept using its first two numbers. "bad", a lone "116.2",
        // "x,39.3", "116.4,y" and the empty pieces are dropped, and an empty string yields no
        // points.
        assertTrue(points("").isEmpty())
    }

    @Test
    fun comparisonSummary() {
        // Coverage 0.853 and deviations 3.24 and 40.46 are printed with one decimal as 85.3%, 3.2
        // m and 40.5 m, and the maximum appears only when the route is inconsistent.
        fun result(consistent: Boolean) = RouteComparisonResult(10, 10, 500, 3.24, 40.46, 0.853, consistent, emptyList())
        assertEquals("✅ 路线一致（覆盖率85.3%，平均偏离3.2米）", result(true).getSummary())
        assertEquals("❌ 路线不一致（覆盖率85.3%，平均偏离3.2米，最大偏离40.5米）", result(false).getSummary())
    }

    @Test
    fun remainingDistanceAndTimeTexts() {
        fun info(metres: Int, seconds: Int) = NaviStatusInfo("", "", metres, seconds, 0, 0, 1)
        // Below 1000 m the text is in metres. From 1000 m it is in kilometres with one decimal, so
        // 12340 shows as 12.3.
        assertEquals("999米", info(999, 0).getRemainDistanceText())
        assertEquals("1.0公里", info(1000, 0).getRemainDistanceText())
        assertEquals("12.3公里", info(12340, 0).getRemainDistanceText())
        // 秒数截断为整分钟，满 60 分钟显示小时
        assertEquals("0分钟", info(0, 59).getRemainTimeText())
        assertEquals("59分钟", info(0, 3599).getRemainTimeText())
        assertEquals("1小时0分钟", info(0, 3600).getRemainTimeText())
        // 3725 s truncates to 62 minutes, which shows as 1 hour and 2 minutes.
        assertEquals("1小时2分钟", info(0, 3725).getRemainTimeText())
    }
}
