/*
 * Robolectric tests for the map's locate button and the camera move that follows the first
 * location fix in MainActivity's map fragment. Location permissions are granted before each test.
 * fix advances the main looper, delivers a simulated GPS location through the shadow
 * LocationManager and idles, and the tests then compare the AMap camera target and zoom.
 */
package com.telmefen.telmefen.ui.map

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.ui.*
import com.telmefen.telmefen.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Application
import java.time.Duration

/**
 * 任务 14：“定位”按钮，以及第一次定位把地图移过去（只一次；用户先动过地图则不移）。
 */
@RunWith(RobolectricTestRunner::class)
class LocateMeJobTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @After
    fun tearDown() = TestSupport.reset()

    private fun fix(lat: Double, lng: Double) {
        // AMap asks for a fix every 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        TestSupport.idle()
    }

    private fun MainActivity.aMap(): AMap = (map().view(R.id.mapView) as MapView).map

    private fun assertCamera(aMap: AMap, lat: Double, lng: Double, zoom: Float) {
        val camera = aMap.cameraPosition
        assertEquals(lat, camera.target.latitude, 1e-6)
        assertEquals(lng, camera.target.longitude, 1e-6)
        // Zoom is compared exactly, so 12f and 16f must match precisely.
        assertEquals(zoom, camera.zoom)
    }

    @Test
    fun firstFixMovesTheMapOnceAndLocateMeGoesToTheLatestFix() {
        val activity = launch()
        val aMap = activity.aMap()
        // 没有定位时按钮不动地图
        activity.map().click(R.id.btnLocation)
        // With no fix yet, the button leaves the starting camera at 39.909088, 116.397643, zoom
        // 12.
        assertCamera(aMap, 39.909088, 116.397643, 12f)

        fix(39.95, 116.30)
        // The first fix moves the camera to it and zooms to 16.
        assertCamera(aMap, 39.95, 116.30, 16f)

        aMap.moveCamera(com.amap.api.maps.CameraUpdateFactory.newLatLngZoom(com.amap.api.maps.model.LatLng(39.8, 116.5), 11f))
        fix(39.96, 116.31)
        // After the test moves the camera, a second fix leaves it at 39.8, 116.5, zoom 11.
        assertCamera(aMap, 39.8, 116.5, 11f)

        activity.map().click(R.id.btnLocation)
        // The button goes to the latest fix, 39.96, 116.31, not the first one.
        assertCamera(aMap, 39.96, 116.31, 16f)
    }

    @Test
    fun touchingTheMapBeforeTheFirstFixKeepsItWhereItIs() {
        val activity = launch()
        val mapView = activity.map().view(R.id.mapView)
        val now = SystemClock.uptimeMillis()
        // A DOWN and an UP at (10, 10) count as a user touch before any fix arrives.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, it, 10f, 10f, 0))
        }
        fix(39.95, 116.30)
        // The latitude is still the starting value, so the first fix did not move the camera.
        assertEquals(39.909088, activity.aMap().cameraPosition.target.latitude, 1e-6)
    }
}
