/*
 * Checks how AMapSearchService.reverseGeocode picks a name for a coordinate. Each call runs on the
 * main thread through TestSupport.onMain, and shared test state is reset after each test.
 */
package com.telmefen.telmefen.service

import com.telmefen.telmefen.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 逆地理编码时地点名称的选择（替身按 stubs/amap/amap_places.json 给出半径 500 米内的地点，由近到远）。
 */
@RunWith(RobolectricTestRunner::class)
class AMapSearchServiceTest {

    @After
    fun tearDown() = TestSupport.reset()


    @Test
    fun reverseGeocodeNamesTheNearestPlace() {
        // reverseGeocode returns a nullable point, so the !! turns an unexpected null into an
        // exception instead of a failed assertion.
        val search = AMapSearchService.getInstance(RuntimeEnvironment.getApplication())
        // 天安门约 320 米、中国国家博物馆约 210 米：取最近的 AOI 名称，地址取 formatAddress，坐标保持输入
        val point = TestSupport.onMain { search.reverseGeocode(39.9066444, 116.3999204) }!!
        assertEquals("中国国家博物馆", point.name)
        assertEquals("北京市东城区东华门街道东长安街16号中国国家博物馆", point.address)
        // A delta of 0.0 requires the exact input coordinates back, not the coordinates of the
        // chosen place.
        assertEquals(39.9066444, point.latitude, 0.0)
        assertEquals(116.3999204, point.longitude, 0.0)
        // 没有 AOI 时取第一个有意义类型的 POI：地铁站（1505）更近，但百货大楼（0601）在前
        assertEquals("王府井百货大楼", TestSupport.onMain { search.reverseGeocode(39.9105, 116.4113) }!!.name)
        // 附近没有任何地点、地址各部分都为空：没有名称，返回 null
        assertNull(TestSupport.onMain { search.reverseGeocode(0.0, 0.0) })
    }
}
