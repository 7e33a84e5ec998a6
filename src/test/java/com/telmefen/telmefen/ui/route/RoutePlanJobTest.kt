/*
 * Robolectric tests, in native graphics mode, of the route page and of planning a route from it.
 * They fill start and end through the location picker, add, answer and delete waypoints, and
 * choose a licence and a preference whose numeric values land in AppState. They also check picker
 * results that must change nothing. Planning is followed from the required-field checks and the
 * code login dialog, through the cloud plan and the result dialog, to the lines, markers and
 * camera the map then shows, including a replan whose zero-length first segment fails. Other tests
 * leave the app mid-request, lose the token to a server restart, and meet the non-member dialog.
 */
package com.telmefen.telmefen.ui.route

import android.app.Dialog
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.Polyline
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.ui.*
import com.telmefen.telmefen.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * 任务 8（路线页）与任务 10（规划路线），以及它们依赖的检查：起终点必填、登录、动态码框、token 失效、非会员。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoutePlanJobTest {

    /**
     * The six code boxes in entry order, so index 0 is the box focused first.
     */
    private val codeIds = listOf(R.id.etCode1, R.id.etCode2, R.id.etCode3, R.id.etCode4, R.id.etCode5, R.id.etCode6)

    @After
    fun tearDown() = TestSupport.reset()

    private fun openRoutePage(): MainActivity = launch().also { it.map().click(R.id.btnRoutePlan) }

    /**
     * Picks the options-list row whose text equals name exactly; first throws if no row does.
     */
    private fun Dialog.option(name: String) =
        findViewById<ViewGroup>(R.id.optionsList).children.first { (it as? TextView)?.text == name }

    private fun waypointRows(activity: MainActivity) = activity.route().view(R.id.waypointsContainer) as ViewGroup

    @Test
    fun routePageFillsStartEndWaypointsLicenceAndPreference() {
        val activity = openRoutePage()
        val route = activity.route()
        val state = appState(activity)
        assertTrue(route.isVisible)
        // Opening the route page hides the map fragment rather than removing it, so back can show
        // it again.
        assertTrue(activity.map().isHidden)

        pick(activity, R.id.layoutStartPoint, TIANANMEN, "start")
        pick(activity, R.id.layoutEndPoint, BEIJING_STATION, "end")
        route.click(R.id.btnSwap)
        assertEquals("北京站", route.text(R.id.tvStartPoint))
        assertEquals("天安门", route.text(R.id.tvEndPoint))

        // 途经点最多 2 个；第 2 行选点，删除第 1 行后它成为“途经1”
        repeat(3) { route.click(R.id.btnAddWaypoint) }
        val rows = waypointRows(activity)
        assertEquals(2, rows.childCount)
        assertEquals("已达上限", route.text(R.id.tvWaypointHint))
        assertEquals(View.GONE, route.view(R.id.btnAddWaypoint).visibility)
        rows.getChildAt(1).findViewById<View>(R.id.layoutWaypoint).performClick()
        // Tapping the second row starts the picker for a result that carries the row's zero-based
        // index, here 1.
        assertEquals(1, shadowOf(activity).peekNextStartedActivityForResult().intent.getIntExtra("waypoint_index", -1))
        answerPicker(activity, WANGFUJING, "waypoint")
        rows.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        // Idling lets the deleted row leave the list before it is read again; the surviving row is
        // renumbered as the first waypoint and keeps its picked place.
        TestSupport.idle()
        assertEquals(1, rows.childCount)
        assertEquals("途经1", rows.getChildAt(0).findViewById<TextView>(R.id.tvWaypointLabel).text)
        assertEquals("王府井百货大楼", rows.getChildAt(0).findViewById<TextView>(R.id.tvWaypointName).text)
        assertEquals("还可添加1个", route.text(R.id.tvWaypointHint))
        assertEquals(View.VISIBLE, route.view(R.id.btnAddWaypoint).visibility)
        assertEquals(listOf("王府井百货大楼"), state.waypoints.value!!.map { it.name })
        // 途经点也可整表设入（只读列表），之后照样能删
        state.setWaypoints(listOf(WANGFUJING))
        TestSupport.idle()
        rows.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        TestSupport.idle()
        assertEquals(0, rows.childCount)

        route.click(R.id.layoutLicence)
        val licence = dialog(R.id.optionsList)
        assertEquals("选择持有证件", licence.text(R.id.tvTitle))
        licence.option("六环内进京证").performClick()
        assertFalse(licence.isShowing)
        assertEquals("六环内进京证", route.text(R.id.tvLicence))
        // The chosen licence is stored as value 3, and the preference below likewise; text and
        // value together pin the mapping between option and number.
        assertEquals(3, state.currentHoldingLicenceValue.value)
        route.click(R.id.layoutPreference)
        dialog(R.id.optionsList).option("不走高速").performClick()
        assertEquals("不走高速", route.text(R.id.tvPreference))
        assertEquals(3, state.currentPreferenceValue.value)

        route.click(R.id.btnBack)
        assertTrue(activity.map().isVisible)
        // Back swaps visibility again: the map shows and the route page is hidden.
        assertTrue(route.isHidden)
    }

    @Test
    fun pickerResultsThatChangeNothing() {
        val activity = openRoutePage()
        pick(activity, R.id.layoutStartPoint, TIANANMEN, "start")
        // 取消选点：起点不变
        pick(activity, R.id.layoutStartPoint, null, "start")
        assertEquals("天安门", activity.route().text(R.id.tvStartPoint))
        // 选点期间删掉了该行：结果被丢弃
        activity.route().click(R.id.btnAddWaypoint)
        activity.route().click(R.id.btnAddWaypoint)
        waypointRows(activity).getChildAt(1).findViewById<View>(R.id.layoutWaypoint).performClick()
        waypointRows(activity).getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        TestSupport.idle()
        answerPicker(activity, WANGFUJING, "waypoint")
        // A result for a row deleted while the picker was open is dropped, so the remaining row,
        // which is the one being picked, keeps an empty name and its placeholder.
        assertEquals(listOf(""), appState(activity).waypoints.value!!.map { it.name })
        assertEquals("请选择途经点", waypointRows(activity).getChildAt(0).findViewById<TextView>(R.id.tvWaypointName).text)
    }

    @Test
    fun vipPlansRouteThenTheMapDrawsIt() {
        val activity = openRoutePage()
        makeVip()
        val route = activity.route()
        pick(activity, R.id.layoutStartPoint, TIANANMEN, "start")
        route.click(R.id.btnAddWaypoint)
        waypointRows(activity).getChildAt(0).findViewById<View>(R.id.layoutWaypoint).performClick()
        answerPicker(activity, WANGFUJING, "waypoint")
        // One waypoint between start and end, so the plan below comes back as two segments.
        pick(activity, R.id.layoutEndPoint, BEIJING_STATION, "end")

        // 未登录：先用动态码登录
        route.click(R.id.btnPlanRoute)
        val login = dialog(R.id.etCode1)
        login.enterCode("482916")
        login.click(R.id.btnLogin)
        TestSupport.waitUntil("login") { !login.isShowing }
        // Logging in from the plan button does not plan yet; the toast only reports the login, and
        // the button is pressed again.
        assertEquals("登录成功", toast())

        route.click(R.id.btnPlanRoute)
        // The loading overlay is up as soon as the request starts and gone once the result dialog
        // shows.
        assertEquals(View.VISIBLE, route.view(R.id.loadingOverlay).visibility)
        // Planning finishes asynchronously, so the result dialog is polled for up to 20 seconds.
        TestSupport.waitUntil("plan result", 20_000) { shownDialog(R.id.ivStatusIcon) != null }
        val result = dialog(R.id.ivStatusIcon)
        val state = appState(activity)
        assertEquals("规划成功", result.text(R.id.tvTitle))
        assertTrue(state.allDistance.value!!.endsWith("公里"))
        assertEquals(state.allDistance.value, result.text(R.id.tvDistance))
        assertEquals(state.useTime.value, result.text(R.id.tvTime))
        // Two segment rows and two navigation steps, one per leg: start to waypoint, waypoint to
        // end.
        assertEquals(2, result.findViewById<ViewGroup>(R.id.layoutSegments).childCount)
        assertEquals(View.GONE, route.view(R.id.loadingOverlay).visibility)
        assertEquals(2, state.navigationSteps.value!!.size)

        result.click(R.id.btnConfirm)
        val map = activity.map()
        assertTrue(map.isVisible)
        // 两段路线（成功色的箭头纹理），起点/途经点/终点标记，镜头移到起点
        val lines = overlays(map, "polylines").map { it as Polyline }
        assertEquals(2, lines.size)
        // Each line has the success colour; the first starts at the start point and the last ends
        // at the end point, both within 1e-6 degrees.
        lines.forEach { assertEquals(Color.parseColor("#409EFF"), it.options.color) }
        assertEquals(TIANANMEN.latitude, lines[0].options.points.first().latitude, 1e-6)
        assertEquals(BEIJING_STATION.longitude, lines[1].options.points.last().longitude, 1e-6)
        val titles = overlays(map, "markers").map { (it as Marker).title }
        assertTrue(titles.containsAll(listOf("天安门", "王府井百货大楼", "北京站")))
        val camera = (map.view(R.id.mapView) as MapView).map.cameraPosition
        assertEquals(TIANANMEN.latitude, camera.target.latitude, 1e-6)
        assertEquals(14f, camera.zoom)

        // 再规划：途经点与起点重合，第 1 段 0 米被云端判失败——地图画它粉色，不沿用上次的每段结果
        map.click(R.id.btnRoutePlan)
        waypointRows(activity).getChildAt(0).findViewById<View>(R.id.layoutWaypoint).performClick()
        answerPicker(activity, TIANANMEN, "waypoint")
        route.click(R.id.btnPlanRoute)
        TestSupport.waitUntil("failed plan", 20_000) { dialogReading("规划失败") != null }
        dialogReading("规划失败")!!.click(R.id.btnConfirm)
        // Colours are read in polyline order: the failed first leg is pink and the second is still
        // the success blue.
        assertEquals(listOf("#FF69B4", "#409EFF").map(Color::parseColor),
            overlays(map, "polylines").map { (it as Polyline).options.color })
    }

    /** Opens the route page with a start and end, runs [step] and leaves once [path] is sent; returns what crashed after. */
    private fun leaveWhile(path: String, step: (MainActivity) -> Unit): List<Throwable> {
        // Start and end go straight into AppState, so the plan button gets past its field checks
        // without the picker.
        val controller = launchMain()
        controller.get().map().click(R.id.btnRoutePlan)
        appState(controller.get()).setStartPoint(TIANANMEN)
        appState(controller.get()).setEndPoint(WANGFUJING)
        return leaveWhileHeld(path) { controller.also { step(it.get()) } }
    }

    @Test
    fun leavingWhileALoginOrPlanRunsIsNoCrash() {
        TestCloud.start()
        makeVip()
        // Each round holds one cloud path. The first holds verifyLoginCode from the login dialog
        // the plan button opens. The second holds planRouteios after a login that skips the
        // dialog.
        assertEquals(emptyList<Throwable>(), leaveWhile("verifyLoginCode") {
            it.route().click(R.id.btnPlanRoute)
            dialog(R.id.etCode1).apply { enterCode("482916") }.findViewById<View>(R.id.btnLogin).performClick()
        })
        assertEquals(emptyList<Throwable>(), leaveWhile("planRouteios") {
            login(it)
            it.route().click(R.id.btnPlanRoute)
        })
        TestCloud.stop()
    }

    @Test
    fun planNeedsStartEndLoginAndAValidToken() {
        val activity = openRoutePage()
        val route = activity.route()
        // The checks run in order: a missing start toasts first, then a missing end, and only with
        // both set does the login dialog open.
        route.click(R.id.btnPlanRoute)
        assertEquals("请选择起点", toast())
        pick(activity, R.id.layoutStartPoint, TIANANMEN, "start")
        route.click(R.id.btnPlanRoute)
        assertEquals("请选择终点", toast())
        pick(activity, R.id.layoutEndPoint, WANGFUJING, "end")
        route.click(R.id.btnPlanRoute)
        val loginDialog = dialog(R.id.etCode1)
        loginDialog.click(R.id.btnCancel)
        assertFalse(loginDialog.isShowing)

        // 登录后服务器重启，token 作废：提示并退出登录
        login(activity)
        TestSupport.startCloud()
        route.click(R.id.btnPlanRoute)
        // The restart leaves the stored token unknown to the server, so the plan request's reply
        // logs the user out and ends the loading.
        TestSupport.waitUntil("token check") { toast() == "登录已失效，请重新登录" }
        assertEquals(false, appState(activity).isLoggedIn.value)
        assertEquals(View.GONE, route.view(R.id.loadingOverlay).visibility)
    }

    @Test
    fun codeLoginDialogChecksThenANonVipGetsTheVipDialog() {
        val activity = openRoutePage()
        val route = activity.route()
        appState(activity).setStartPoint(TIANANMEN)
        appState(activity).setEndPoint(WANGFUJING)
        route.click(R.id.btnPlanRoute)
        val dialog = dialog(R.id.etCode1)
        val boxes = codeIds.map { dialog.findViewById<EditText>(it) }
        assertEquals(6, boxes.size)
        assertTrue(boxes[0].isFocused)

        // 输入一位跳到下一框；空框里退格回到上一框并清掉它
        boxes[0].setText("7")
        assertTrue(boxes[1].isFocused)
        boxes[1].setText("3")
        assertTrue(boxes[2].isFocused)
        boxes[2].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertTrue(boxes[1].isFocused)
        assertEquals("", boxes[1].text.toString())

        dialog.enterCode("73025")
        dialog.click(R.id.btnLogin)
        assertEquals("请输入完整的6位动态码", toast())
        // A five-digit code is refused before any request, so the loading overlay never appears.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.loadingOverlay).visibility)

        dialog.enterCode("000000")
        dialog.click(R.id.btnLogin)
        TestSupport.waitUntil("wrong code") { toast() == "动态码错误，请重新输入" }
        assertTrue(boxes.all { it.text.isEmpty() })
        // A wrong code clears all six boxes and returns focus to the first, while the dialog stays
        // open and the user stays logged out.
        assertTrue(boxes[0].isFocused)
        assertTrue(dialog.isShowing)
        assertEquals(false, appState(activity).isLoggedIn.value)

        dialog.enterCode("730254")
        dialog.click(R.id.btnLogin)
        TestSupport.waitUntil("login") { !dialog.isShowing }
        // Code 730254 logs in as user 100002, who is not a member.
        assertEquals("100002", appState(activity).userId.value)

        // 非会员：会员到期弹窗，而不是规划结果
        route.click(R.id.btnPlanRoute)
        TestSupport.waitUntil("VIP dialog") { dialogReading("会员已到期") != null }
        // For a non-member the plan ends in the expired-membership dialog, with no result dialog
        // and the loading overlay hidden.
        assertNull(shownDialog(R.id.ivStatusIcon))
        assertEquals(View.GONE, route.view(R.id.loadingOverlay).visibility)
        val vip = dialogReading("会员已到期")!!
        vip.click(R.id.btnConfirm)
        assertFalse(vip.isShowing)
    }
}
