/*
 * Robolectric tests that start MainActivity through launchMain against the TestCloud proxy, then
 * check the map fragment's camera markers, the newly-added dialog and the search box. setUp starts
 * a fresh proxy for each test, and tearDown stops it before TestSupport.reset, so call counts and
 * overridden answers do not carry into the next test. Helpers read the CameraPoint kept in each
 * marker, find the newly-added dialog by its list container, and send a synthetic tap as a DOWN/UP
 * pair followed by idling.
 */
package com.telmefen.telmefen.ui

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.TestSupport.idle
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.model.CameraPoint
import com.telmefen.telmefen.model.CameraType
import com.telmefen.telmefen.ui.camera.CameraDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * 地图上的探头（任务 4）、新增探头弹窗（任务 5）与探头搜索（任务 6），都从启动器 MainActivity 开始。
 */
@RunWith(RobolectricTestRunner::class)
class MapCamerasTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read calls AppState.getInstance again instead of holding one instance for
     * the whole test.
     */
    private val state get() = AppState.getInstance(app)

    @Before
    fun setUp() = TestCloud.start()

    @After
    fun tearDown() {
        TestCloud.stop()
        TestSupport.reset()
    }

    /**
     * Markers carry their CameraPoint in the AMap `object` slot; the cast throws if a marker holds
     * anything else, so a stray marker fails the test loudly.
     */
    private val Marker.camera get() = `object` as CameraPoint

    /**
     * singleOrNull returns null both when no showing dialog has a listContainer and when more than
     * one does, so a duplicate dialog reads as absent.
     */
    private fun newlyAddedDialog() = shownDialogs().singleOrNull { it.findViewById<View>(R.id.listContainer) != null }

    /**
     * Both events share down time t and the same point, with the UP 50 ms later, so the view gets
     * a short press with no movement; idle() then runs posted work before any assertion.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test
    fun markerPerCameraIconByTypeTapOpensCalloutThenDetail() {
        val controller = launchMain()
        val markers = controller.map.cameraMarkers
        // Exactly ids 1 to 15 in order: one marker per camera, in the order of the camera data.
        assertEquals((1..15).toList(), markers.map { it.camera.id })

        // 图标按类型：同类同色，四类四色（红、蓝、紫、黄）
        val colours = markers.groupBy { it.camera.cameraType }.mapValues { (_, ms) ->
            ms.map { it.icon.bitmap.let { b -> b.getPixel(b.width / 2, b.height * 5 / 8) } }.distinct().single()
        }
        // The colours map above samples each icon at its centre column and five-eighths down, e.g.
        // a 40x48 bitmap gives pixel (20, 30), and single() fails if two cameras of one type
        // differ there; this helper splits that packed colour into red, green and blue.
        fun Int.rgb() = Triple(Color.red(this), Color.green(this), Color.blue(this))
        // Each check only asks which channels dominate by a factor of two, e.g. (200, 40, 40)
        // passes here since 200 > 80 twice, so shades can change without breaking the test.
        colours.getValue(CameraType.SIX_RING_IN).rgb().let { (r, g, b) -> assertTrue(r > 2 * g && r > 2 * b) }
        colours.getValue(CameraType.SIX_RING_OUT).rgb().let { (r, g, b) -> assertTrue(b > 2 * r && b > g) }
        colours.getValue(CameraType.TWO_RING_IN).rgb().let { (r, g, b) -> assertTrue(r > 2 * g && b > 2 * g) }
        colours.getValue(CameraType.DISCARD).rgb().let { (r, g, b) -> assertTrue(r > 2 * b && g > 2 * b) }

        // 点标记 → 气泡；点气泡 → 详情页；点空白地图 → 气泡收起
        val mapView = controller.map.requireView().findViewById<MapView>(R.id.mapView)
        val first = markers.first()
        fun tapMarker() {
            // Converts the marker's position to screen pixels and taps half an icon height above
            // it, e.g. a 48 px icon at y=500 is tapped at y=476.
            val p = mapView.map.projection.toScreenLocation(first.position)
            tap(mapView, p.x.toFloat(), p.y - first.icon.bitmap.height / 2f)
        }
        tapMarker()
        // The callout is added as the MapView's only child, so childCount stands for whether it is
        // shown.
        assertEquals(1, mapView.childCount)
        val callout = mapView.getChildAt(0)
        assertEquals(first.camera.name, callout.findViewById<TextView>(R.id.tvCameraName).text.toString())
        callout.performClick()
        // nextStartedActivity takes the intent the callout click recorded; camera_id 1 is the
        // first marker's id checked above.
        val detail = shadowOf(controller.get()).nextStartedActivity
        assertEquals(CameraDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(1, detail.getIntExtra("camera_id", 0))
        assertEquals(0, mapView.childCount)

        tapMarker()
        assertEquals(1, mapView.childCount)
        // A tap at (2, 2), near the top-left corner, is meant to hit map away from the marker.
        tap(mapView, 2f, 2f)
        assertEquals(0, mapView.childCount)
    }

    @Test
    fun newlyAddedDialogListsTodaysCamerasAndCloseMarksShown() {
        launchMain()
        idle()
        // The !! fails the test at once if launching produced no such dialog, or more than one.
        val dialog = newlyAddedDialog()!!
        val texts = dialog.texts()
        assertTrue("六环内-通州新华大街" in texts && "六环外-怀柔青春路" in texts)
        dialog.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
        // Closing writes through to AppState, so the flag is already false right after the click.
        assertEquals(false, state.shouldShowNewlyAddedToday.value)
    }

    @Test
    fun camerasAndNewlyAddedDialogOncePerDay() {
        val first = launchMain()
        idle()
        // 点背景关闭也记为已显示
        val dialog = newlyAddedDialog()!!
        // Clicking the root view under android.R.id.content instead of btnClose covers the second
        // way of dismissing.
        dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertFalse(dialog.isShowing)
        // The first activity is torn down so the checks below see only the second screen.
        first.pause().stop().destroy()

        // 同一天再打开主界面：不再请求探头，也不再弹窗
        val second = launchMain()
        idle()
        // Still one getLabelsData call in total: the second launch shows 15 markers without a new
        // request.
        assertEquals(1, TestCloud.count("getLabelsData"))
        assertEquals(15, second.map.cameraMarkers.size)
        assertEquals(null, newlyAddedDialog())
        second.pause().stop().destroy()

        // 过了北京时间 02:00 的新一天：重新加载并再次弹窗
        val dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L
        // Backdating lastCameraQueryDate by 24 hours and setting an earlier
        // lastShownNewlyAddedCycle makes both daily checks see a new cycle; commit writes
        // synchronously, so the next launch reads the new values.
        val prefs = app.getSharedPreferences("app_state", Context.MODE_PRIVATE)
        prefs.edit().putLong("lastCameraQueryDate", dayAgo).putString("lastShownNewlyAddedCycle", "2000-01-01").commit()
        launchMain()
        idle()
        // The count rising to 2 shows that the cameras were requested again.
        assertEquals(2, TestCloud.count("getLabelsData"))
        assertTrue(newlyAddedDialog() != null)
    }

    @Test
    fun searchFiltersClearsCancelsAndPickOpensInfoThenDetail() {
        val controller = launchMain()
        // Dismissed if it appeared, so later dialog lookups only meet the info dialog.
        newlyAddedDialog()?.dismiss()
        val root = controller.map.requireView()
        val search = root.findViewById<EditText>(R.id.etSearch)
        val list = root.findViewById<RecyclerView>(R.id.rvSearchResults)
        val clear = root.findViewById<View>(R.id.ivClearSearch)
        val cancel = root.findViewById<View>(R.id.tvCancelSearch)
        // Reads names from the rows the RecyclerView has laid out, not from every adapter item.
        fun rows() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvCameraName).text.toString() }

        search.requestFocus()
        // Focus alone shows the cancel link, before any text is typed.
        assertEquals(View.VISIBLE, cancel.visibility)
        search.setText("二环内")
        idle()
        assertEquals(View.VISIBLE, list.visibility)
        // Three rows, in data order, match this keyword.
        assertEquals(listOf("二环内-天安门东长安街", "二环内-西单北大街路口", "二环内-东四十条桥西"), rows())
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.GONE, clear.visibility)

        search.setText("亦庄")
        idle()
        assertEquals(listOf("六环内-亦庄荣华中路"), rows())
        // Cancel, unlike clear, also hides itself.
        cancel.performClick()
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.GONE, cancel.visibility)

        search.setText("国贸")
        idle()
        // Picking a row clears the search and opens an info dialog instead of going straight to
        // the detail page.
        list.getChildAt(0).performClick()
        idle()
        assertEquals("", search.text.toString())
        assertEquals(View.GONE, list.visibility)
        // single fails if no showing dialog, or more than one, has btnViewDetail.
        val info = shownDialogs().single { it.findViewById<View>(R.id.btnViewDetail) != null }
        assertTrue(info.texts().containsAll(listOf("六环内-国贸桥东", "发现时间：2025-02-20", "六环内探头")))
        info.findViewById<View>(R.id.btnViewDetail).performClick()
        assertFalse(info.isShowing)
        val detail = shadowOf(controller.get()).nextStartedActivity
        assertEquals(CameraDetailActivity::class.java.name, detail.component!!.className)
        // camera_id 4 ties the picked row to the detail page it opens.
        assertEquals(4, detail.getIntExtra("camera_id", 0))
    }

    @Test
    fun searchShowsAtMostTwentyRows() {
        // Builds 25 cameras whose names all contain the keyword, so more rows match than the list
        // may show.
        val cameras = (1..25).joinToString(",") { """{"id":$it,"name":"六环内-测试$it","position":[116.4,39.9]}""" }
        // Set before launchMain so the first getLabelsData call gets this answer instead of a
        // forwarded one.
        TestCloud.answers["getLabelsData"] = """{"LabelsData":[$cameras],"showPoints":[]}"""
        val root = launchMain().map.requireView()
        root.findViewById<EditText>(R.id.etSearch).setText("测试")
        idle()
        val list = root.findViewById<RecyclerView>(R.id.rvSearchResults)
        // Reads adapter itemCount rather than laid-out children, so the cap of 20 is checked
        // whatever the screen height.
        assertEquals(20, list.adapter!!.itemCount)
    }
}
