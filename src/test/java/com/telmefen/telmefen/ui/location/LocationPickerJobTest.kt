/*
 * Robolectric tests for LocationPickerActivity, opened from MainActivity's route page, and for
 * MapPointPickerActivity, opened from the picker. Each test goes to the route page, taps the start
 * row, takes the recorded start-for-result intent and builds a picker from it. A choice is read
 * back by parsing the JSON in result_location with Gson into a LocationPoint. To see a choice
 * reach the route page, the test hands the picker's result intent back through receiveResult.
 * History is seeded in the telmefen_prefs preferences, and tearDown resets shared test state.
 */
package com.telmefen.telmefen.ui.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.google.gson.Gson
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.ui.*
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * 任务 9（LocationPickerActivity，由路线页打开）：关键字搜索、历史（点选、左滑删除、清空）、我的位置、地图选点；
 * 以 result_location 返回给路线页。
 */
@RunWith(RobolectricTestRunner::class)
class LocationPickerJobTest {

    private val gson = Gson()

    @After
    fun tearDown() = TestSupport.reset()

    /**
     * Returns the same MainActivity, which later receives the picker results.
     */
    private fun routePage() = launch().also { it.map().click(R.id.btnRoutePlan) }

    /** The route page's start row opens the picker: its intent and the picker built from it. */
    private fun openPicker(activity: MainActivity): Pair<Intent, LocationPickerActivity> {
        activity.route().click(R.id.layoutStartPoint)
        // nextStartedActivityForResult takes the recorded intent, so each openPicker call needs
        // its own tap on the start row.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        // setup() drives the picker to resumed, so its title and history views are already filled
        // when it is returned.
        return intent to Robolectric.buildActivity(LocationPickerActivity::class.java, intent).setup().get()
    }

    private fun result(picker: Activity): LocationPoint {
        // A result counts only once the picker is finishing with RESULT_OK; only then is
        // result_location parsed.
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        return gson.fromJson(shadowOf(picker).resultIntent.getStringExtra("result_location"), LocationPoint::class.java)
    }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both read as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Looks only at laid-out rows and throws NoSuchElementException if none has that name.
     */
    private fun RecyclerView.row(name: String) = children.first { it.findViewById<TextView>(R.id.tvName).text == name }

    /**
     * The first x is a DOWN, the last an UP and any between are MOVEs, 50 ms apart at y=20, e.g.
     * (300, 250, 150, 150) is a 150 px drag to the left while (100, 100) is a plain tap.
     */
    private fun View.touch(vararg xs: Float) {
        val t = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, action, x, 20f, 0))
        }
        TestSupport.idle()
    }

    @Test
    fun keywordSearchPicksAPlaceForTheRoutePage() {
        val activity = routePage()
        val (intent, picker) = openPicker(activity)
        assertEquals("选择起点", picker.findViewById<TextView>(R.id.tvTitle).text)
        assertFalse(picker.shown(R.id.layoutHistory))
        val search = picker.findViewById<EditText>(R.id.etSearch)

        search.setText("没有这个地方")
        // A name with no hits must end on the empty layout; the wait allows for a search that
        // answers later.
        TestSupport.waitUntil("empty result") { picker.shown(R.id.layoutEmpty) }
        picker.findViewById<View>(R.id.ivClearSearch).performClick()
        assertFalse(picker.shown(R.id.layoutEmpty) || picker.shown(R.id.ivClearSearch))

        search.setText("天坛")
        // Checked straight after setText, before any idle, so the searching layout must show at
        // once.
        assertTrue(picker.shown(R.id.layoutSearching))
        assertEquals("正在搜索“天坛”...", picker.findViewById<TextView>(R.id.tvSearchingHint).text)
        val list = picker.findViewById<RecyclerView>(R.id.rvSearchResults)
        TestSupport.waitUntil("search results") { list.visibility == View.VISIBLE && list.childCount > 0 }
        list.row("天坛公园").performClick()
        val picked = result(picker)
        assertEquals("天坛公园", picked.name)
        assertEquals(39.882171, picked.latitude, 1e-6)

        // The route page learns the choice only when the test feeds the picker's result intent
        // back.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        TestSupport.idle()
        assertEquals("天坛公园", activity.route().text(R.id.tvStartPoint))
        // 选过的地点进入历史
        val again = openPicker(activity).second
        assertTrue(again.shown(R.id.layoutHistory))
        assertEquals(1, again.findViewById<RecyclerView>(R.id.rvHistory).childCount)
    }

    @Test
    fun historyTapSwipeDeleteAndClear() {
        val activity = routePage()
        // Seeded as JSON before the picker opens, so the picker reads both entries when it is
        // created.
        activity.getSharedPreferences("telmefen_prefs", Context.MODE_PRIVATE).edit()
            .putString("location_history", gson.toJson(listOf(TIANANMEN, WANGFUJING))).commit()
        val picker = openPicker(activity).second
        val history = picker.findViewById<RecyclerView>(R.id.rvHistory)
        TestSupport.waitUntil("history rows") { history.childCount == 2 }

        // 左滑露出删除按钮，删除
        val row = history.row("天安门")
        // A drag from x=300 to 150 on the row's content layer; a negative translationX means it
        // slid left, showing the delete button.
        row.findViewById<View>(R.id.contentLayout).touch(300f, 250f, 150f, 150f)
        assertTrue(row.findViewById<View>(R.id.contentLayout).translationX < 0)
        row.findViewById<View>(R.id.btnDelete).performClick()
        TestSupport.idle()
        assertEquals(listOf("王府井百货大楼"), history.children.map { it.findViewById<TextView>(R.id.tvName).text.toString() }.toList())

        // 列表接过了手势（取消）：不是点选
        val content = history.row("王府井百货大楼").findViewById<View>(R.id.contentLayout)
        val t = SystemClock.uptimeMillis()
        // A DOWN then a CANCEL with 6 px of vertical drift must not pick the row, so the picker
        // stays open.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 20f, 0))
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 100f, 26f, 0))
        TestSupport.idle()
        assertFalse(picker.isFinishing)

        // 点选历史
        content.touch(100f, 100f)
        // The DOWN/UP pair at x=100 with no movement picks the row and finishes with that place.
        assertEquals(WANGFUJING.name, result(picker).name)

        val next = openPicker(activity).second
        // Still one row after picking the entry again: picking did not add a duplicate.
        assertEquals(1, next.findViewById<RecyclerView>(R.id.rvHistory).childCount)
        next.findViewById<View>(R.id.tvClearHistory).performClick()
        assertFalse(next.shown(R.id.layoutHistory))
        // The next picker reads the preferences again and still shows no history.
        assertFalse(openPicker(activity).second.shown(R.id.layoutHistory))
    }

    @Test
    fun myLocationAndTheMapPicker() {
        val activity = routePage()
        // Permission has not been granted yet, so the button should fail with a message.
        val noPermission = openPicker(activity).second
        noPermission.findViewById<View>(R.id.btnMyLocation).performClick()
        assertEquals("无法获取当前位置，请检查定位权限", toast())
        assertFalse(noPermission.isFinishing)

        // Granted on the application, so pickers opened after this may read location.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Stamped with the current wall time and elapsed-realtime clock, then delivered through
        // the shadow LocationManager.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.916345
            longitude = 116.397155
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        val picker = openPicker(activity).second
        picker.findViewById<View>(R.id.btnMyLocation).performClick()
        assertEquals("正在获取当前位置...", toast())
        // Reverse geocoding finishes asynchronously, so the test waits for the picker to finish.
        TestSupport.waitUntil("reverse geocode") { picker.isFinishing }
        val mine = result(picker)
        // The name must be a non-empty geocoded name, not the fixed fallback text.
        assertTrue(mine.name.isNotEmpty() && mine.name != "我的位置")
        assertEquals(39.916345, mine.latitude, 1e-6)

        // 地图选点：地图中心逆地理编码，确认后经选点页返回
        val viaMap = openPicker(activity).second
        viaMap.findViewById<View>(R.id.btnMapPicker).performClick()
        // The map picker is started for result from the location picker, not from MainActivity.
        val mapIntent = shadowOf(viaMap).nextStartedActivityForResult.intent
        assertEquals(MapPointPickerActivity::class.java.name, mapIntent.component!!.className)
        val mapPicker = Robolectric.buildActivity(MapPointPickerActivity::class.java, mapIntent).setup().get()
        val name = mapPicker.findViewById<TextView>(R.id.tvLocationName)
        // Waits until the loading text is replaced by a geocoded name for the map centre.
        TestSupport.waitUntil("centre geocode") { name.text.isNotEmpty() && name.text != "正在获取位置..." }
        mapPicker.findViewById<View>(R.id.btnConfirm).performClick()
        val centre = result(mapPicker)
        assertEquals(name.text.toString(), centre.name)
        // Feeding the map picker's result back makes the location picker finish with the same
        // place; latitude must match to 1e-9.
        shadowOf(viaMap).receiveResult(mapIntent, Activity.RESULT_OK, shadowOf(mapPicker).resultIntent)
        TestSupport.idle()
        assertEquals(centre.name, result(viaMap).name)
        assertEquals(centre.latitude, result(viaMap).latitude, 1e-9)

        // 移动地图后立即确认：不带上一个中心的名称和地址
        val moved = Robolectric.buildActivity(MapPointPickerActivity::class.java, mapIntent).setup().get()
        // A new map picker on the same intent first settles on the previous centre's name.
        TestSupport.waitUntil("centre geocode") { moved.findViewById<TextView>(R.id.tvLocationName).text == centre.name }
        moved.findViewById<MapView>(R.id.mapView).map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.92, 116.4), 16f))
        // Idling the main looper lets the camera-change callbacks run before confirming.
        shadowOf(Looper.getMainLooper()).idle()
        moved.findViewById<View>(R.id.btnConfirm).performClick()
        val picked = result(moved)
        // Confirming before a new geocode returns gives the fallback name and a coordinate address
        // with six decimals, so 39.92 and 116.4 become 39.920000 and 116.400000.
        assertEquals(listOf("未知位置", "坐标：39.920000, 116.400000"), listOf(picked.name, picked.address))
        assertEquals(39.92, picked.latitude, 1e-9)
    }
}
