/*
 * Robolectric tests of starting navigation from the map and of NavigationActivity itself. Most
 * tests plan a route as a member and pick a mode in the options sheet. They wait for the confirm
 * dialog that follows pre-calculation, then check the started activity or intent and AppState's
 * isNavigating. Others cover a missing route, a missing AMap app, lapsed membership and the
 * segment limit for the AMap app. They also cover leaving the app during pre-calculation, a
 * simulated run through both segments with the settings panel, and realtime mode left early.
 */
package com.telmefen.telmefen.ui.navigation

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviView
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.service.AMapNaviService
import com.telmefen.telmefen.ui.*
import com.telmefen.telmefen.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * 任务 11（地图上的导航：选项、会员检查、预算路、确认弹窗、模拟/实时、高德 APP、多段限制、停止）
 * 与任务 12（NavigationActivity：分段模拟导航到终点、设置面板）。
 */
@RunWith(RobolectricTestRunner::class)
class NavigationJobTest {

    @After
    fun tearDown() = TestSupport.reset()

    /** Navigate button → options sheet → [mode] button. */
    private fun chooseMode(activity: MainActivity, mode: Int) {
        activity.map().click(R.id.btnStartNavi)
        val options = dialog(R.id.btnAmapAppNavi)
        options.click(mode)
        // Choosing any mode closes the options sheet at once, before any pre-calculation result is
        // awaited.
        assertFalse(options.isShowing)
    }

    private fun confirmDialog() = run {
        // The confirm dialog appears only once the route has been pre-calculated, so this polls
        // for up to 60 seconds before fetching it.
        TestSupport.waitUntil("pre-calculation", 60_000) { shownDialog(R.id.tvRouteInfo) != null }
        dialog(R.id.tvRouteInfo)
    }

    @Test
    fun navigateFromTheMapThenStop() {
        val activity = planAsVip()
        val state = appState(activity)
        // 会员在路线变化后先在后台预算路
        TestSupport.waitUntil("background pre-calculation", 60_000) {
            // The service's segment list filling up shows the background pre-calculation has
            // finished before the mode is chosen.
            AMapNaviService.getInstance(activity).navigationSegments.isNotEmpty()
        }
        chooseMode(activity, R.id.btnSimulatorNavi)
        val confirm = confirmDialog()
        // The dialog repeats the distance and time AppState holds from planning, and this straight
        // route needs a single segment.
        assertEquals("全程 ${state.allDistance.value}，预计 ${state.useTime.value}", confirm.text(R.id.tvRouteInfo))
        assertEquals("1段", confirm.text(R.id.tvSegmentCount))
        // 云端的直线路线与导航引擎的路线重合
        assertEquals("相同", confirm.text(R.id.tvConsistencyText))
        confirm.click(R.id.btnConfirm)

        // Confirming in simulator mode starts NavigationActivity with is_simulator true, marks
        // AppState as navigating and turns the map button into a stop button.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("is_simulator", false))
        assertEquals(true, state.isNavigating.value)
        assertEquals("停止导航", activity.map().text(R.id.tvNaviText))

        // While navigating, the same button stops navigation instead of opening the options sheet.
        activity.map().click(R.id.btnStartNavi)
        assertEquals(false, state.isNavigating.value)
        assertEquals("导航已停止", toast())
        assertEquals("开始导航", activity.map().text(R.id.tvNaviText))
    }

    @Test
    fun withoutAPlannedRouteNavigationAsksForOne() {
        val activity = launch()
        activity.map().click(R.id.btnStartNavi)
        assertEquals("请先在路线规划页面规划路线", toast())
        // With no planned route the button only toasts; no options sheet opens.
        assertEquals(null, shownDialog(R.id.btnAmapAppNavi))
    }

    @Test
    fun amapAppMissingThenInstalledThenMembershipRechecked() {
        val activity = planAsVip()
        val state = appState(activity)
        chooseMode(activity, R.id.btnAmapAppNavi)
        confirmDialog().click(R.id.btnConfirm)
        assertEquals("未检测到高德地图APP，请先安装高德地图", toast())
        // With no AMap app installed, confirming only toasts and navigation does not start.
        assertEquals(false, state.isNavigating.value)

        // 装上高德地图后：用缓存的预算路结果，直接发出 amapuri 意图
        val amap = ComponentName("com.autonavi.minimap", "com.autonavi.map.activity.NewMapActivity")
        // Registering the package's activity with an ACTION_VIEW filter for the amapuri scheme in
        // the shadow package manager makes the AMap app appear installed to the code under test.
        shadowOf(activity.packageManager).addActivityIfNotPresent(amap)
        shadowOf(activity.packageManager).addIntentFilterForActivity(amap, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("amapuri")
        })
        chooseMode(activity, R.id.btnAmapAppNavi)
        dialog(R.id.tvRouteInfo).click(R.id.btnConfirm)
        val sent = shadowOf(activity).nextStartedActivity
        // The intent targets the AMap package with an amapuri plan path; slat carries the start
        // latitude and dname the destination name.
        assertEquals("com.autonavi.minimap", sent.`package`)
        val uri = sent.data!!
        assertEquals("amapuri", uri.scheme)
        assertEquals("/plan/", uri.path)
        assertEquals("39.908823", uri.getQueryParameter("slat"))
        assertEquals("王府井百货大楼", uri.getQueryParameter("dname"))
        assertEquals(true, state.isNavigating.value)
        // Pressing the map button again stops this navigation, leaving the state not navigating
        // for the membership step.
        activity.map().click(R.id.btnStartNavi)

        // 会员失效后（这里是退出登录）再导航：提示开通会员
        state.logout()
        // Membership is checked when a mode is picked: after logout the sheet closes into a toast
        // and no confirm dialog appears.
        chooseMode(activity, R.id.btnSimulatorNavi)
        assertEquals("您的会员已到期，请开通会员后再进行使用", toast())
        assertEquals(null, shownDialog(R.id.tvRouteInfo))
    }

    @Test
    fun severalSegmentsWithTheAmapAppOfferTheInAppModes() {
        val activity = launch()
        makeVip()
        login(activity)
        windingRoute(activity)
        chooseMode(activity, R.id.btnAmapAppNavi)
        TestSupport.waitUntil("pre-calculation", 60_000) { shownDialog(R.id.btnRealtimeNavi) != null }
        val limit = dialog(R.id.btnRealtimeNavi)
        // With the AMap app chosen and more than one segment, a limit dialog shows the count and
        // offers the in-app modes instead of the confirm dialog.
        assertEquals("2", limit.text(R.id.tvSegmentCount))
        limit.click(R.id.btnRealtimeNavi)
        val confirm = confirmDialog()
        // 阈值 400 米时不一致，回退到 2 段的一致配置；导航按回退后的配置分段
        assertEquals("2段", confirm.text(R.id.tvSegmentCount))
        assertEquals("相同", confirm.text(R.id.tvConsistencyText))
        confirm.click(R.id.btnConfirm)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, started.component!!.className)
        assertFalse(started.getBooleanExtra("is_simulator", true))
        // The started intent is fed to a new NavigationActivity, so the first of the two segments
        // is seen to begin.
        Robolectric.buildActivity(NavigationActivity::class.java, started).setup()
        TestSupport.idle()
        assertTrue(ShadowToast.showedToast("开始第1/2段导航"))
    }

    /** Leaves the app in a pause between two rounds of the pre-calculation that navigation waits for; returns what crashed after. */
    private fun leaveWhilePreCalculating(controller: ActivityController<MainActivity>): List<Throwable> {
        val overlay = controller.get().map().view(R.id.verifyRouteOverlay)
        val service = AMapNaviService.getInstance(controller.get())
        TestSupport.waitUntil("a pause between rounds", 60_000) {
            // The pause is recognised by the verify overlay being up while the comparison results
            // have caught up with the segments computed so far.
            overlay.visibility == View.VISIBLE && service.segmentComparisonResults.size == service.navigationSegments.size
        }
        return TestSupport.crashes {
            // Pause, stop and destroy run in lifecycle order, then five idle seconds let anything
            // already posted run inside crashes, which returns what it threw.
            controller.pause().stop().destroy()
            TestSupport.idle(5000)
        }
    }

    @Test
    fun leavingTheMapWhilePreCalculatingIsNoCrash() {
        TestSupport.startCloud()
        // 规划时还不是会员（没有后台预算路），导航时才是：显式预算路
        val first = launchMain()
        windingRoute(first.get())
        makeVip()
        login(first.get())
        chooseMode(first.get(), R.id.btnSimulatorNavi)
        assertEquals(emptyList<Throwable>(), leaveWhilePreCalculating(first))
        // 会员：选项弹窗开着时路线更新，后台预算路进行中选模拟导航（启动时未登录、不算；不用之前留下的缓存）
        appState(first.get()).logout()
        val second = launchMain()
        login(second.get())
        second.get().getSharedPreferences("route_cache_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        second.get().map().view(R.id.btnStartNavi).performClick()
        windingRoute(second.get())
        dialog(R.id.btnAmapAppNavi).findViewById<View>(R.id.btnSimulatorNavi).performClick()
        assertEquals(emptyList<Throwable>(), leaveWhilePreCalculating(second))
    }

    @Test
    fun simulatedNavigationRunsSegmentBySegmentToTheEnd() {
        val activity = launch()
        turningRoute(activity, 20)
        // Navigation is flagged on directly because NavigationActivity is started here without the
        // options flow; reaching the end must clear the flag again.
        appState(activity).setNavigating(true)
        val nav = Robolectric.buildActivity(NavigationActivity::class.java,
            Intent(activity, NavigationActivity::class.java).putExtra("is_simulator", true)).setup().get()
        TestSupport.idle()
        assertTrue(ShadowToast.showedToast("开始第1/2段导航"))

        // 设置面板：速度、日夜、视角
        val root = nav.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The settings button is found among the content root's children by its content
        // description.
        root.children.first { it.contentDescription == "导航设置" }.performClick()
        val overlay = nav.findViewById<View>(R.id.settingsOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        nav.findViewById<View>(R.id.btnSpeedVeryFast).performClick()
        // The very-fast button sets the engine's simulated speed to 150, selects itself and leaves
        // the normal speed button unselected.
        assertEquals(150, AMapNavi.getInstance(nav).emulatorNaviSpeed)
        assertTrue(nav.findViewById<View>(R.id.btnSpeedVeryFast).isSelected)
        assertFalse(nav.findViewById<View>(R.id.btnSpeedNormal).isSelected)
        val naviView = nav.findViewById<AMapNaviView>(R.id.naviView)
        nav.findViewById<View>(R.id.btnNightMode).performClick()
        // Night forces night mode with auto switching off; day-auto turns auto switching back on.
        assertTrue(naviView.viewOptions.isNaviNight && !naviView.viewOptions.isAutoNaviViewNightMode)
        nav.findViewById<View>(R.id.btnDayAuto).performClick()
        assertTrue(naviView.viewOptions.isAutoNaviViewNightMode)
        assertTrue(nav.findViewById<View>(R.id.btnDayAuto).isSelected)
        nav.findViewById<View>(R.id.btnNorthUp).performClick()
        assertEquals(AMapNaviView.NORTH_UP_MODE, naviView.naviMode)
        assertTrue(nav.findViewById<View>(R.id.btnNorthUp).isSelected)
        // With the panel open, back only closes it and the activity keeps running.
        nav.onBackPressed()
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(nav.isFinishing)

        var sawSecond = false
        // Up to 120 one-second steps of the main looper, about two minutes of simulated time, stop
        // once the activity finishes; each step looks for a TextView child of the root showing the
        // second-segment label.
        repeat(120) {
            if (!nav.isFinishing) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                sawSecond = sawSecond || root.children.any { (it as? android.widget.TextView)?.text?.contains("第2/2段") == true }
            }
        }
        assertTrue(ShadowToast.showedToast("开始第2/2段导航"))
        assertTrue(sawSecond)
        // Reaching the end finishes the activity with an arrival toast and clears AppState's
        // navigating flag.
        assertTrue(nav.isFinishing)
        assertEquals("已到达目的地，导航结束", toast())
        assertEquals(false, appState(activity).isNavigating.value)
    }

    @Test
    fun realtimeNavigationHidesTheSpeedAndLeavingStopsIt() {
        val activity = launch()
        val intent = Intent(activity, NavigationActivity::class.java).putExtra("is_simulator", false)
        // 没有起终点：提示并关闭
        val empty = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
        assertEquals("起点或终点信息缺失", toast())
        assertTrue(empty.isFinishing)

        turningRoute(activity, 3)
        appState(activity).setNavigating(true)
        val nav = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
        TestSupport.idle()
        // Realtime mode hides the simulator speed section, and back with no panel open finishes
        // the activity and stops navigation.
        assertEquals(View.GONE, nav.findViewById<View>(R.id.simulatorSpeedSection).visibility)
        nav.onBackPressed()
        assertTrue(nav.isFinishing)
        assertEquals(false, appState(activity).isNavigating.value)
    }
}
