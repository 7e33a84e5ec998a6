/*
 * Exercises the Gson exposed by CloudAPIService, whose deserializers coerce loosely typed
 * route-plan JSON into RoutePlanResult and NavigationStepResponse. It then tests
 * parseRoutePlanResponse, which turns a RoutePlanResult into a success flag, per-segment LatLng
 * lists and NavigationStep objects. The plan and step helpers send every JSON string through that
 * same Gson, so the tests see the coercions the app applies to server answers. That includes
 * results nested inside a PollResult.
 */
package com.telmefen.telmefen.service

import com.amap.api.maps.model.LatLng
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.model.NavigationStepResponse
import com.telmefen.telmefen.model.PollResult
import com.telmefen.telmefen.model.RoutePlanResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 规划结果的两个反序列化器（经 CloudAPIService.gson）与 parseRoutePlanResponse。
 */
@RunWith(RobolectricTestRunner::class)
class CloudAPIServiceTest {

    /**
     * Taken from CloudAPIService.instance so the tests parse with exactly the configuration the
     * service uses.
     */
    private val gson = CloudAPIService.instance.gson

    private fun plan(json: String) = gson.fromJson(json, RoutePlanResult::class.java)

    private fun step(json: String) = gson.fromJson(json, NavigationStepResponse::class.java)

    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun navigationStepCoercions() {
        val full = step("""{"instruction":"右转","road":"甲路","distance":120,"action":"右转",
            "assistant_action":"到达途经地","polyline":"116.4,39.9","tolls":"0"}""")
        // The distance slot reuses full.distance because the exact Number type of a numeric
        // distance is not pinned here; only its integer value is checked below.
        assertEquals(NavigationStepResponse("右转", "甲路", full.distance, "右转", "到达途经地", "116.4,39.9", "0"), full)
        // 数字距离保留为 Number，字符串距离保留为 String
        assertEquals(120, (full.distance as Number).toInt())
        assertEquals("350", step("""{"distance":"350"}""").distance)
        // action / assistant_action 为数组时取 null，数字转成字符串
        val odd = step("""{"instruction":5,"action":["左转","直行"],"assistant_action":[1],"distance":{"v":1},
            "polyline":{"p":1},"tolls":{"t":1},"road":{"r":1}}""")
        // Each object-valued field comes out null while the number 5 in instruction becomes the
        // string "5". A bad type in one field does not fail the whole step.
        assertEquals(NavigationStepResponse("5", null, null, null, null, null, null), odd)
        assertEquals("3", step("""{"action":3}""").action)
        // 缺失和 null 都是 null
        assertEquals(NavigationStepResponse(null, null, null, null, null, null, null),
            step("""{"instruction":null,"distance":null,"action":null,"polyline":null,"tolls":null}"""))
        assertEquals(NavigationStepResponse(null, null, null, null, null, null, null), step("{}"))
    }

    @Test
    fun routePlanResultCoercionsAndFallbacks() {
        // From the cases below, the flag accepts booleans, numbers and strings. 2 counts as true
        // but 0.5 does not, and the strings "TRUE" and "1" are true. Anything else, including
        // "yes", an object or a missing key, is false.
        fun success(value: String) = plan("""{"isSuccessOnPlanRoute":$value}""").isSuccessOnPlanRoute
        assertTrue(success("true"))
        assertTrue(success("2"))
        assertFalse(success("0.5"))
        assertTrue(success("\"TRUE\""))
        assertTrue(success("\"1\""))
        assertFalse(success("\"yes\""))
        assertFalse(success("{}"))
        assertFalse(plan("{}").isSuccessOnPlanRoute)

        // Every field other than the non-null success flag stays null when its key is absent.
        val empty = plan("{}")
        assertNull(empty.routePlanResponse)
        assertNull(empty.navigationSteps)
        assertNull(empty.canUseBaiDu)
        assertNull(empty.isSuccessOnPlanRouteForEvery)
        assertNull(empty.distance)

        val r = plan("""{"routePlanResponse":[[{"latitude":39.9,"longitude":116.4}]],"navigationSteps":[],
            "canUseBaiDu":true,"IOSURI":"a","IOSURI2":"b","isSuccessOnPlanRouteForEvery":[true,"false"],
            "useTime":"12分钟","distance":12.5}""")
        // routePlanResponse stays raw here, as lists of maps of doubles; parseRoutePlanResponse
        // turns them into LatLng later.
        assertEquals(listOf(listOf(mapOf("latitude" to 39.9, "longitude" to 116.4))), r.routePlanResponse)
        assertEquals(emptyList<NavigationStepResponse>(), r.navigationSteps)
        assertEquals(true, r.canUseBaiDu)
        assertEquals("a", r.iosUri)
        assertEquals("b", r.iosUri2)
        // Elements of the per-segment success list are coerced one by one, so the string "false"
        // becomes false.
        assertEquals(listOf(true, false), r.isSuccessOnPlanRouteForEvery)
        assertEquals("12分钟", r.useTime)
        // A numeric distance of 12.5 is kept as the string "12.5".
        assertEquals("12.5", r.distance)

        // 单个字段出错只让该字段为 null
        val bad = plan("""{"isSuccessOnPlanRoute":1,"navigationSteps":[{"road":"甲路"},7],"canUseBaiDu":null,
            "isSuccessOnPlanRouteForEvery":[true,{}],"useTime":"5分钟"}""")
        // One invalid element drops the whole list: the 7 in navigationSteps and the {} in
        // isSuccessOnPlanRouteForEvery null those fields, while useTime and the success flag
        // survive.
        assertTrue(bad.isSuccessOnPlanRoute)
        assertNull(bad.navigationSteps)
        assertNull(bad.canUseBaiDu)
        assertNull(bad.isSuccessOnPlanRouteForEvery)
        assertEquals("5分钟", bad.useTime)
        assertNull(plan("""{"navigationSteps":null}""").navigationSteps)
        assertNull(plan("""{"isSuccessOnPlanRouteForEvery":"x"}""").isSuccessOnPlanRouteForEvery)
        // A top-level array is not a RoutePlanResult and still throws, so the tolerance applies
        // only to values inside the object.
        assertThrows(RuntimeException::class.java) { plan("[1]") }

        // 轮询结果经 gson 解析时两个反序列化器都生效
        val poll = gson.fromJson("""{"isSuccess":true,"distance":"1.0公里","result":{"isSuccessOnPlanRoute":"1",
            "navigationSteps":[{"action":["右转"],"distance":"8"}]}}""", PollResult::class.java)
        // Inside PollResult the string "1" still becomes true, so the plan deserializer reaches
        // nested results as well as top-level ones.
        assertTrue(poll.result!!.isSuccessOnPlanRoute)
        assertNull(poll.result!!.navigationSteps!![0].action)
        assertEquals("8", poll.result!!.navigationSteps!![0].distance)
    }

    @Test
    fun parseRoutePlanResponse() {
        val result = plan("""{"isSuccessOnPlanRoute":true,
            "routePlanResponse":[[{"latitude":39.9,"longitude":116.4},{"latitude":"39.91","longitude":"116.41"},
                {"latitude":"north","longitude":116.42},{"longitude":116.43}],[],[{"latitude":40,"longitude":117}]],
            "navigationSteps":[{"instruction":"右转进入甲路","road":"甲路","distance":"350.7","action":"右转",
                "assistant_action":"到达途经地","polyline":"116.4,39.9;116.41,39.91","tolls":"0"},
                {"distance":120},{}]}""")
        // The result destructures into success flag, route segments and steps, in that order.
        val (ok, routes, steps) = CloudAPIService.instance.parseRoutePlanResponse(result)
        assertTrue(ok)
        // 每段一个点列表；经纬度可为数字或字符串，读不出的点丢弃
        assertEquals(listOf(listOf(LatLng(39.9, 116.4), LatLng(39.91, 116.41)), emptyList(), listOf(LatLng(40.0, 117.0))), routes)
        assertEquals(3, steps.size)
        with(steps[0]) {
            assertEquals("右转进入甲路", instruction)
            assertEquals("甲路", road)
            // The string "350.7" becomes the Int 350, so the fraction is cut off rather than
            // rounded (rounding would give 351).
            assertEquals(350, distance)
            assertEquals("右转", action)
            assertEquals("到达途经地", assistantAction)
            assertEquals("116.4,39.9;116.41,39.91", polyline)
            assertEquals("0", tolls)
        }
        assertEquals(120, steps[1].distance)
        // An empty step gets defaults instead of nulls: distance 0, an empty polyline and no
        // polyline points.
        assertEquals(0, steps[2].distance)
        assertEquals("", steps[2].polyline)
        assertTrue(steps[2].polylinePoints.isEmpty())

        val (failed, noRoutes, noSteps) = CloudAPIService.instance.parseRoutePlanResponse(plan("""{"isSuccessOnPlanRoute":false}"""))
        // A failed plan yields false with both lists empty rather than null.
        assertFalse(failed)
        assertTrue(noRoutes.isEmpty())
        assertTrue(noSteps.isEmpty())
    }
}
