@file:JvmName("AppDriver")

package com.telmefen.telmefen.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.google.gson.Gson
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.model.NavigationStep
import com.telmefen.telmefen.ui.location.LocationPickerActivity
import com.telmefen.telmefen.ui.main.MainActivity
import com.telmefen.telmefen.ui.map.MapMainFragment
import com.telmefen.telmefen.ui.mine.MineFragment
import com.telmefen.telmefen.ui.route.RoutePlanFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// 任务测试共用：从启动器 MainActivity 开始运行应用（stubs/cloud 的替代服务器在 CloudAPIService 之后），
// 找页面、弹窗、提示和地图上画出的覆盖物。

val TIANANMEN = LocationPoint(name = "天安门", address = "东长安街", latitude = 39.908823, longitude = 116.39747)
val WANGFUJING = LocationPoint(name = "王府井百货大楼", address = "王府井大街255号", latitude = 39.914388, longitude = 116.411042)
val BEIJING_STATION = LocationPoint(name = "北京站", address = "毛家湾胡同甲13号", latitude = 39.902842, longitude = 116.427031)

/** TelmefenApp has started; starts the cloud and the launcher and waits for the start-up loading. */
fun launch(): MainActivity {
    TestSupport.startCloud()
    return launchMain().get()
}

fun appState(activity: Activity) = AppState.getInstance(activity)

fun MainActivity.map() = supportFragmentManager.findFragmentByTag("map") as MapMainFragment
fun MainActivity.route() = supportFragmentManager.findFragmentByTag("route") as RoutePlanFragment
fun MainActivity.mine() = supportFragmentManager.findFragmentByTag("mine") as MineFragment

fun Fragment.view(id: Int): View = requireView().findViewById(id)
fun Fragment.text(id: Int) = (view(id) as TextView).text.toString()
fun Fragment.click(id: Int) {
    view(id).performClick()
    TestSupport.idle()
}

fun Dialog.click(id: Int) {
    findViewById<View>(id).performClick()
    TestSupport.idle()
}

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The newest showing dialog that holds a view with [id], or null. */
fun shownDialog(id: Int): Dialog? =
    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

fun dialog(id: Int): Dialog = shownDialog(id) ?: throw AssertionError("no dialog showing 0x${id.toString(16)}")

/** The newest showing dialog with a text view reading [text], or null. */
fun dialogReading(text: String): Dialog? =
    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.reads(text) }

private fun View.reads(text: String): Boolean =
    (this is TextView && this.text.toString() == text) ||
        (this is ViewGroup && (0 until childCount).any { getChildAt(it).reads(text) })

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Logs in with a code through AppState, the call both code dialogs make. */
fun login(activity: Activity, code: String = "482916") {
    runBlocking { appState(activity).loginWithCode(code) }.getOrThrow()
    TestSupport.idle()
}

fun makeVip(unionid: String = "union_100001", deadline: Long = System.currentTimeMillis() + 30L * 24 * 3600 * 1000) =
    TestSupport.makeVip(unionid, deadline)

/** Types [code] into the six boxes of dialog_login_options, one digit a box (fewer digits leave boxes empty). */
fun Dialog.enterCode(code: String) = listOf(R.id.etCode1, R.id.etCode2, R.id.etCode3, R.id.etCode4, R.id.etCode5, R.id.etCode6)
    .forEachIndexed { i, id -> findViewById<EditText>(id).setText(code.getOrNull(i)?.toString() ?: "") }

/** Answers the LocationPickerActivity the route page just opened with [place]. */
fun answerPicker(activity: Activity, place: LocationPoint?, pickingType: String) {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(LocationPickerActivity::class.java.name, started.intent.component?.className)
    assertEquals(pickingType, started.intent.getStringExtra("picking_type"))
    val data = place?.let { Intent().putExtra("result_location", Gson().toJson(it)) }
    shadowOf(activity).receiveResult(started.intent, if (place != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    TestSupport.idle()
}

fun pick(activity: MainActivity, rowId: Int, place: LocationPoint?, pickingType: String) {
    activity.route().click(rowId)
    answerPicker(activity, place, pickingType)
}

/**
 * A logged-in VIP plans [start] → [end] on the route page and confirms the result, which returns to
 * the map. The plan goes through the cloud's polling (its first answer comes after 5 s).
 */
fun planAsVip(start: LocationPoint = TIANANMEN, end: LocationPoint = WANGFUJING): MainActivity {
    val activity = launch()
    makeVip()
    login(activity)
    activity.map().click(R.id.btnRoutePlan)
    pick(activity, R.id.layoutStartPoint, start, "start")
    pick(activity, R.id.layoutEndPoint, end, "end")
    activity.route().click(R.id.btnPlanRoute)
    TestSupport.waitUntil("plan result", 20_000) { shownDialog(R.id.ivStatusIcon) != null }
    dialog(R.id.ivStatusIcon).click(R.id.btnConfirm)
    return activity
}

/**
 * A route the cloud's straight legs never give: [turns] steps that each turn, so the engine's
 * waypoints (one per turn, 16 a segment) split it into several segments.
 */
fun turningRoute(activity: Activity, turns: Int) {
    val state = appState(activity)
    val steps = (0 until turns).map { i ->
        val lat = 39.9088 + i * 0.0003
        NavigationStep(instruction = "右转", distance = 30, polyline =
            "116.3975,$lat;116.3976,${lat + 0.0001};116.3977,${lat + 0.0002}")
    }
    state.setStartPoint(TIANANMEN)
    state.setEndPoint(LocationPoint(name = "终点", address = "", latitude = 39.9088 + turns * 0.0003, longitude = 116.3977))
    state.updateRoutePlanResult(true, steps.map { it.polylinePoints }, steps, null, "1.0公里", "3分钟", "")
    TestSupport.idle()
}

/**
 * 20 turning legs of 310 m that swing 7.5° either side of north, sampled every 10 m. Up to a 300 m
 * threshold each leg gives a waypoint (2 segments) and the engine keeps to the route; at 400 m none
 * is left and the engine's straight line runs up to 40 m off it, so the pre-calculation falls back.
 */
fun windingRoute(activity: Activity) {
    val state = appState(activity)
    val latPerMetre = 1 / 111_320.0
    val lngPerMetre = latPerMetre / Math.cos(Math.toRadians(TIANANMEN.latitude))
    var lat = TIANANMEN.latitude
    var lng = TIANANMEN.longitude
    val steps = (0 until 20).map { i ->
        val east = 310 * Math.sin(Math.toRadians(if (i % 2 == 0) 7.5 else -7.5)) * lngPerMetre
        val north = 310 * Math.cos(Math.toRadians(7.5)) * latPerMetre
        val polyline = (0..31).joinToString(";") { k -> "${lng + east * k / 31},${lat + north * k / 31}" }
        lat += north
        lng += east
        NavigationStep(instruction = if (i % 2 == 0) "右转" else "左转", distance = 310, polyline = polyline)
    }
    state.setStartPoint(TIANANMEN)
    state.setEndPoint(LocationPoint(name = "终点", address = "", latitude = lat, longitude = lng))
    state.updateRoutePlanResult(true, steps.map { it.polylinePoints }, steps, null, "6.2公里", "15分钟", "")
    TestSupport.idle()
}

/** The overlays AMap keeps ("markers" / "polylines"); the stand-in has no accessor for them. */
fun overlays(map: MapMainFragment, field: String): List<*> {
    val aMap = (map.view(R.id.mapView) as MapView).map
    return AMap::class.java.getDeclaredField(field).apply { isAccessible = true }.get(aMap) as List<*>
}
