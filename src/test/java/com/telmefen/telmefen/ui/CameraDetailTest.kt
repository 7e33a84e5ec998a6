/*
 * Drives CameraDetailActivity the way a user reaches it. The test launches MainActivity, opens a
 * camera marker's info window, clicks it and builds the started intent into a real detail
 * activity. TestCloud is started before and stopped after each test, so details, comments and
 * posting all go through it. The tests wait on view states rather than sleeping. They cover detail
 * text, the fixed mini map, the street-view and photo intents, comment posting and input checks.
 */
package com.telmefen.telmefen.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amap.api.maps.MapView
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.TestSupport.idle
import com.telmefen.telmefen.model.CameraPoint
import com.telmefen.telmefen.ui.camera.CameraDetailActivity
import com.telmefen.telmefen.ui.camera.ImageViewerActivity
import com.telmefen.telmefen.ui.camera.StreetViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * 探头详情（任务 7）：从启动器的地图上点探头气泡进入 CameraDetailActivity，详情与留言来自云端。
 */
@RunWith(RobolectricTestRunner::class)
class CameraDetailTest {

    @Before
    fun setUp() = TestCloud.start()

    @After
    fun tearDown() {
        TestCloud.stop()
        TestSupport.reset()
    }

    /** 主界面上打开 [id] 号探头的气泡并点它，启动它请求的详情页 */
    private fun startDetail(id: Int): ActivityController<CameraDetailActivity> {
        val main = launchMain()
        // Each marker carries its CameraPoint in object, which is how the marker for a camera id
        // is found; first throws if none matches.
        val marker = main.map.cameraMarkers.first { (it.`object` as CameraPoint).id == id }
        marker.showInfoWindow()
        // The map view's first child is clicked as the shown info window, which makes the main
        // activity start the detail page.
        main.map.requireView().findViewById<MapView>(R.id.mapView).getChildAt(0).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // Robolectric records the started intent without launching it, so the detail activity is
        // built from that intent and setup takes it through create, start and resume.
        return Robolectric.buildActivity(CameraDetailActivity::class.java, intent).setup()
    }

    /** [startDetail]，等留言加载完 */
    private fun openDetail(id: Int): CameraDetailActivity {
        val detail = startDetail(id).get()
        // loadingComments turns GONE only once comments have arrived, so callers can read them
        // right away.
        TestSupport.waitUntil("comments") { detail.findViewById<View>(R.id.loadingComments).visibility == View.GONE }
        return detail
    }

    /**
     * Collects the tvContent text of each row in commentsContainer, in display order.
     */
    private fun CameraDetailActivity.comments() = findViewById<ViewGroup>(R.id.commentsContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it).findViewById<TextView>(R.id.tvContent).text.toString() }
    }

    private fun CameraDetailActivity.compose(): android.app.Dialog {
        findViewById<View>(R.id.fabComment).performClick()
        // The newest shown dialog with an etContent field is the compose dialog; taking the last
        // skips earlier ones still recorded.
        return shownDialogs().last { it.findViewById<View>(R.id.etContent) != null }
    }

    @Test
    fun detailShowsCloudCommentsStreetViewAndPostsComment() {
        val detail = openDetail(1)
        assertEquals("二环内-天安门东长安街", detail.findViewById<TextView>(R.id.tvCameraName).text.toString())
        assertEquals("发现时间：2025-03-12", detail.findViewById<TextView>(R.id.tvDiscoveryTime).text.toString())
        assertEquals(listOf("早高峰这里车多，注意限速。", "抓拍不礼让行人。"), detail.comments())
        val miniMap = detail.findViewById<MapView>(R.id.mapView).map
        // The mini map is centred on the camera's latitude; 1e-9 allows only rounding noise.
        assertEquals(39.9087, miniMap.cameraPosition.target.latitude, 1e-9)
        assertFalse("小地图固定不动", miniMap.uiSettings.isScrollGesturesEnabled)

        // 街景：GCJ-02 (39.9087, 116.404) 转成 BD-09（x_pi = π·3000/180）
        detail.findViewById<View>(R.id.btnViewStreet).performClick()
        val street = shadowOf(detail).nextStartedActivity
        assertEquals(StreetViewActivity::class.java.name, street.component!!.className)
        val url = Uri.parse(street.getStringExtra("url"))
        assertEquals(39.915039, url.getQueryParameter("lat")!!.toDouble(), 1e-5)
        assertEquals(116.410375, url.getQueryParameter("lon")!!.toDouble(), 1e-5)

        detail.findViewById<View>(R.id.ivCameraPhoto).performClick()
        assertEquals(ImageViewerActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        // 留言：成功后列表刷新，昵称记住
        val dialog = detail.compose()
        dialog.findViewById<EditText>(R.id.etNickname).setText("测试员")
        dialog.findViewById<EditText>(R.id.etContent).setText("这里新装了探头")
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        // Posting runs asynchronously and the dialog closing marks its end; only then are the
        // toast and the refreshed list checked.
        TestSupport.waitUntil("comment posted") { !dialog.isShowing }
        assertEquals("留言成功", ShadowToast.getTextOfLatestToast())
        assertEquals("这里新装了探头", detail.comments().last())
        assertEquals(3, detail.comments().size)
        // A second compose dialog shows whether the nickname from the last post is filled in.
        assertEquals("测试员", detail.compose().findViewById<EditText>(R.id.etNickname).text.toString())
    }

    @Test
    fun leavingWhileTheDetailLoadsIsNoCrash() {
        // The answer is compared with an empty list of Throwables, so any exception recorded while
        // leaving the page with getCameraDetail held fails the test.
        assertEquals(emptyList<Throwable>(), leaveWhileHeld("getCameraDetail") { startDetail(1) })
    }

    @Test
    fun noCommentsShowsEmptyStateFailedPhotoKeepsCardHiddenAndComposeChecksInput() {
        val detail = openDetail(2)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.emptyComments).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.commentsContainer).visibility)
        // Camera 2's photo fails to load; once Glide logs that, idle lets the failure handling run
        // before the card's visibility is checked.
        TestSupport.waitUntil("photo load failed") { ShadowLog.getLogsForTag("Glide").any { "Load failed" in it.msg } }
        idle()
        assertEquals(View.GONE, detail.findViewById<View>(R.id.cardImage).visibility)

        val dialog = detail.compose()
        val submit = dialog.findViewById<View>(R.id.btnSubmit)
        dialog.findViewById<EditText>(R.id.etContent).setText("内容")
        submit.performClick()
        // The nickname is checked first: with content but no nickname, the nickname toast appears.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.etNickname).setText("测试员")
        // Whitespace-only content counts as empty.
        dialog.findViewById<EditText>(R.id.etContent).setText("  ")
        submit.performClick()
        assertEquals("请输入留言内容", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        idle()
        // idle flushes pending work so any stray post would be counted; zero shows neither
        // rejected submit reached the cloud.
        assertEquals(0, TestCloud.count("addCameraComment"))
    }
}
