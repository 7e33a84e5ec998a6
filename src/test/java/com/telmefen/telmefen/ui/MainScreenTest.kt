/*
 * Runs MainActivity against TestCloud to check switching between the map, route and mine fragments
 * and the location-permission flow. It also covers the startup checks: camera loading, token
 * validation and user refresh, update checks with forced download and install, and review mode.
 * TestCloud can hold an endpoint with a CountDownLatch in gates, override answers and record
 * calls. Each test starts it fresh, and tearDown stops it and resets TestSupport. Asynchronous
 * work is awaited with TestSupport.waitUntil rather than fixed delays.
 */
package com.telmefen.telmefen.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.view.View
import com.amap.api.maps.MapView
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.TestSupport.idle
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * 主界面（任务 2）与启动检查（任务 3）：从启动器 MainActivity 开始，云端是转发到替代服务器的 TestCloud。
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks AppState.getInstance again instead of keeping an instance from an
     * earlier test.
     */
    private val state get() = AppState.getInstance(app)

    @Before
    fun setUp() = TestCloud.start()

    @After
    fun tearDown() {
        TestCloud.stop()
        TestSupport.reset()
    }

    /** 以动态码登录（像登录对话框那样在主线程上调用） */
    private fun loginWithCode(code: String) {
        // The login result is ignored here; tests read the login state through AppState
        // afterwards.
        TestSupport.onMain { state.loginWithCode(code) }
    }

    @Suppress("DEPRECATION")
    @Test
    fun pagesSwitchBackReturnsToMapAndPermissionGrantRefreshesLocation() {
        val controller = launchMain()
        val activity = controller.get()
        val fm = activity.supportFragmentManager
        // Lists the tags of fragments that are not hidden; pages are switched by hiding, so
        // exactly one tag should appear.
        fun shown() = listOf("map", "route", "mine").filter { !fm.findFragmentByTag(it)!!.isHidden }
        val mapView = controller.map.requireView()
        assertEquals(listOf("map"), shown())

        mapView.findViewById<View>(R.id.btnRoutePlan).performClick()
        // Runs the pending show/hide transaction now, so the shown page and its animation can be
        // checked before idling.
        fm.executePendingTransactions()
        assertEquals(listOf("route"), shown())
        assertNotNull("页面切换带滑动动画", fm.findFragmentByTag("route")!!.requireView().animation)
        // idle(600) lets the page transition run its course before back is pressed.
        idle(600)
        activity.onBackPressed()
        idle()
        assertEquals(listOf("map"), shown())
        mapView.findViewById<View>(R.id.btnMine).performClick()
        idle()
        assertEquals(listOf("mine"), shown())
        activity.onBackPressed()
        idle()
        assertEquals(listOf("map"), shown())
        assertFalse(activity.isFinishing)

        // 定位权限：启动时请求，授予后刷新定位图层（取到系统最近的位置）
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        val aMap = mapView.findViewById<MapView>(R.id.mapView).map
        // No location yet, so the value read later must come from the refresh that the grant
        // triggers.
        assertNull(aMap.myLocation)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.95; longitude = 116.35; time = System.currentTimeMillis() }
        // A fresh GPS fix is set as the system's last known location, which the refresh then
        // reads.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals(39.95, aMap.myLocation!!.latitude, 1e-9)

        // 在路线页上重建（如旋转）：返回仍先回到地图
        mapView.findViewById<View>(R.id.btnRoutePlan).performClick()
        idle(600)
        // recreate rebuilds the activity while the route page is showing; back must still return
        // to the map first.
        val again = controller.recreate().get()
        again.onBackPressed()
        idle()
        assertEquals(listOf("map"), listOf("map", "route", "mine").filter { !again.supportFragmentManager.findFragmentByTag(it)!!.isHidden })
        assertFalse(again.isFinishing)
        again.onBackPressed()
        assertTrue("地图页上返回才离开", again.isFinishing)
    }

    @Test
    fun permissionDeniedShowsToast() {
        val activity = launchMain().get()
        val request = shadowOf(activity).lastRequestedPermission
        // 只给了大致位置也够用：不提示
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("需要定位权限才能显示您的位置", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startupChecksLoadCamerasRefreshUserCheckUpdateAndReviewMode() {
        loginWithCode("482916")
        // A deadline 30 days ahead, which the refresh is expected to store as vipDeadline.
        val deadline = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        TestSupport.makeVip("union_100001", deadline)
        val gate = CountDownLatch(1)
        // Holding getLabelsData keeps the camera load pending so the loading overlay can be seen
        // before countDown releases it.
        TestCloud.gates["getLabelsData"] = gate

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val overlay = controller.map.requireView().findViewById<View>(R.id.loadingOverlay)
        TestSupport.waitUntil("loading overlay") { overlay.visibility == View.VISIBLE }
        gate.countDown()
        // Both conditions are awaited together: 15 markers drawn and the overlay gone.
        TestSupport.waitUntil("cameras") { controller.map.cameraMarkers.size == 15 && overlay.visibility == View.GONE }
        assertEquals(listOf(14, 15), state.showPoints.value!!.map { it.id })

        // 已登录（动态码）：先校验 token，再刷新用户信息
        val prefs = app.getSharedPreferences("app_state", android.content.Context.MODE_PRIVATE)
        TestSupport.waitUntil("user refresh") { prefs.getBoolean("isVIP", false) }
        // Filtering the recorded calls to these two endpoints shows the token is validated before
        // user info is fetched.
        assertEquals(listOf("validateToken", "getUserInfo"), TestCloud.calls.filter { it == "validateToken" || it == "getUserInfo" })
        assertEquals(deadline, prefs.getLong("vipDeadline", 0))

        // 更新检查：云端 versionCode 2 不比当前新，没有更新对话框；审核模式 0
        TestSupport.waitUntil("update and review checks") {
            TestCloud.count("checkAppUpdate") == 1 && TestCloud.count("getAndroidIfReview") == 1
        }
        idle()
        // idle first lets any update dialog appear; none containing tvVersion may be showing.
        assertTrue(shownDialogs().none { it.findViewById<View>(R.id.tvVersion) != null })
        assertEquals(false, state.isReviewMode.value)
        val route = controller.get().supportFragmentManager.findFragmentByTag("route")!!.requireView()
        // With review mode off, the licence row on the route page stays visible.
        assertEquals(View.VISIBLE, route.findViewById<View>(R.id.layoutLicence).visibility)
    }

    @Test
    fun invalidTokenShowsKickedOutDialogAndLogsOut() {
        loginWithCode("730254")
        // Restarting TestCloud drops the token from the earlier login, so validation fails on
        // launch.
        TestCloud.start() // 云端重启，token 全部失效
        launchMain()
        TestSupport.waitUntil("kicked-out dialog") { shownDialogs().any { "登录失效" in it.texts() } }
        assertEquals(false, state.isLoggedIn.value)
        assertNull(state.getLoginToken())
        // getUserInfo is never called, because the failed token check stops the refresh before
        // user info is requested.
        assertEquals(0, TestCloud.count("getUserInfo"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun forcedUpdateHidesLaterThenDownloadsAndInstalls() {
        // versionCode 3 is above the installed version, and forceUpdate true hides the Later
        // button and blocks cancelling.
        TestCloud.answers["checkAppUpdate"] = """{"version":"2.1.0","versionCode":3,"downloadUrl":"https://media.example/app/telmefen-2.1.0.apk","forceUpdate":true,"updateLog":"强制更新"}"""
        val activity = launchMain().get()
        TestSupport.waitUntil("update dialog") { shownDialogs().any { it.findViewById<View>(R.id.tvVersion) != null } }
        val dialog = shownDialogs().first { it.findViewById<View>(R.id.tvVersion) != null }
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnLater).visibility)
        assertTrue("v2.1.0" in dialog.texts())
        // Back is pressed on the dialog itself, and a forced update dialog must stay showing.
        dialog.onBackPressed()
        assertTrue("强制更新不能取消", dialog.isShowing)

        dialog.findViewById<View>(R.id.btnUpdate).performClick()
        assertFalse(dialog.isShowing)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The update button enqueues exactly one DownloadManager request.
        assertEquals(1, downloads.requestCount)
        assertTrue(shownDialogs().any { "正在下载新版本" in it.texts() })

        // 下载完成：通过 FileProvider 打开安装界面
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "telmefen_update.apk").writeText("apk")
        // Reads the enqueued download's id and URI back from DownloadManager, to build the
        // completion broadcast and check the URL.
        val (downloadId, url) = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).use {
            it.moveToFirst()
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) to it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
        }
        assertEquals("https://media.example/app/telmefen-2.1.0.apk", url)
        // The completion broadcast for that id closes the progress dialog and starts the
        // installer.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
        idle()
        assertTrue(shownDialogs().none { "正在下载新版本" in it.texts() })
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the app's FileProvider as a content URI under the downloads
        // path.
        assertEquals("content://com.telmefen.telmefen.fileprovider/downloads/telmefen_update.apk", install.data.toString())
    }

    @Test
    fun noUpdateDialogForTheInstalledVersion() {
        // 已装 2.1.0 (3)，云端报的也是 3
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "2.1.0"
            longVersionCode = 3
        }
        TestCloud.answers["checkAppUpdate"] = """{"version":"2.1.0","versionCode":3,"downloadUrl":"https://media.example/app/telmefen-2.1.0.apk","forceUpdate":true}"""
        launchMain()
        // Any AppUpdate log entry shows the check has run; idle then gives a dialog the chance to
        // appear.
        TestSupport.waitUntil("update check") { ShadowLog.getLogsForTag("AppUpdate").isNotEmpty() }
        idle()
        assertTrue(shownDialogs().none { it.findViewById<View>(R.id.tvVersion) != null })
    }

    @Test
    fun reviewModeHidesCamerasAndLicenceRow() {
        // An androidIfReview value of 1 turns review mode on.
        TestCloud.answers["getAndroidIfReview"] = """{"androidIfReview":1}"""
        val controller = launchMain()
        TestSupport.waitUntil("review mode") { state.isReviewMode.value == true }
        idle()
        // In review mode no cameras are drawn, and the loading overlay is hidden even so.
        assertEquals(0, controller.map.cameraMarkers.size)
        assertEquals(View.GONE, controller.map.requireView().findViewById<View>(R.id.loadingOverlay).visibility)
        val route = controller.get().supportFragmentManager.findFragmentByTag("route")!!.requireView()
        listOf(R.id.cardTips, R.id.layoutLicence, R.id.dividerLicence).forEach {
            assertEquals(View.GONE, route.findViewById<View>(it).visibility)
        }
    }
}
