/*
 * Lets the user choose a point by panning the map: whenever the camera settles, its center is
 * stored and reverse-geocoded after a 300 ms debounce, and the labels show the answer or a
 * coordinate fallback. The camera starts at fixed coordinates and moves once to the first usable
 * device fix. Confirming turns the stored center, name and address into a LocationPoint,
 * serializes it to JSON with Gson and returns it in the result intent. Each lifecycle callback is
 * forwarded to the MapView.
 */
package com.telmefen.telmefen.ui.location

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.telmefen.telmefen.databinding.ActivityMapPointPickerBinding
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.service.AMapSearchService
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MapPointPickerActivity : AppCompatActivity() {

    companion object {
        /**
         * Result-intent key for the JSON LocationPoint that confirmSelection writes; callers read
         * the extra with this same constant.
         */
        const val EXTRA_RESULT_LOCATION = "result_location"
    }

    private lateinit var binding: ActivityMapPointPickerBinding

    private lateinit var aMap: AMap
    private lateinit var searchService: AMapSearchService

    /**
     * Latest settled camera target. Confirm reads it directly, so it holds the center even while
     * that center's lookup is pending or has failed.
     */
    private var currentCenterLatLng = LatLng(39.909088, 116.397643)
    private var currentLocationName = ""
    private var currentLocationAddress = ""
    private var geocodeJob: Job? = null

    /**
     * Set by the first usable fix so that later updates, every 2000 ms per the style below, never
     * pull the camera away from where the user has panned.
     */
    private var hasInitialLocation = false

    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMapPointPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        searchService = AMapSearchService.getInstance(this)

        setupImmersiveStatusBar()
        setupEdgeToEdge()
        // setupMap passes the saved bundle to mapView.onCreate before the map is read; the
        // forwarded onResume and onSaveInstanceState calls below rely on that.
        setupMap(savedInstanceState)
        setupViews()
    }

    private fun setupImmersiveStatusBar() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true
    }

    private fun setupEdgeToEdge() {
        val toolbar = binding.toolbar
        // Base paddings are captured once, outside the listener, so repeated insets passes add to
        // the base instead of compounding: a 24px status bar over 8px padding gives 32 each time,
        // not 56 on a second pass.
        val originalTopPadding = toolbar.paddingTop

        val bottomCard = binding.bottomCard
        val originalBottomPadding = bottomCard.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            toolbar.updatePadding(top = insets.top + originalTopPadding)
            bottomCard.updatePadding(bottom = insets.bottom + originalBottomPadding)

            // Insets are returned unconsumed so child views still receive them.
            windowInsets
        }
    }

    private fun setupMap(savedInstanceState: Bundle?) {
        binding.mapView.onCreate(savedInstanceState)

        aMap = binding.mapView.map

        val myLocationStyle = MyLocationStyle()
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE)
        myLocationStyle.interval(2000)
        aMap.setMyLocationStyle(myLocationStyle)
        // The location layer feeds OnMyLocationChangeListener below, while the built-in locate
        // button stays hidden.
        aMap.isMyLocationEnabled = true

        val uiSettings = aMap.uiSettings
        uiSettings.isZoomControlsEnabled = false
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isScaleControlsEnabled = true
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false

        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentCenterLatLng, 16f))

        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition?) {
            }

            // Only the finished move is handled; onCameraChange is empty, so intermediate frames
            // start no lookup.
            override fun onCameraChangeFinish(position: CameraPosition?) {
                position?.let {
                    currentCenterLatLng = it.target
                    reverseGeocode(it.target)
                }
            }
        })

        aMap.setOnMyLocationChangeListener { location ->
            if (!hasInitialLocation && location.latitude != 0.0 && location.longitude != 0.0) {
                hasInitialLocation = true
                val realLatLng = LatLng(location.latitude, location.longitude)
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(realLatLng, 16f))
            }
        }
    }

    private fun setupViews() {
        binding.btnCancel.setOnClickListener {
            finish()
        }

        binding.btnConfirm.setOnClickListener {
            confirmSelection()
        }
    }

    private fun reverseGeocode(latLng: LatLng) {
        // Only the newest center may write labels and fields; a move within 300 ms cancels the
        // previous job during its delay, before any search call.
        geocodeJob?.cancel()

        binding.tvLocationName.text = "正在获取位置..."
        binding.tvLocationAddress.text = "移动地图选择位置"
        // Until the lookup answers, the new center is described by its coordinates alone.
        currentLocationName = "未知位置"
        // Set synchronously, so a confirm during the debounce returns this coordinate text, e.g.
        // 39.909088, 116.397643 at six decimals.
        currentLocationAddress = "坐标：${"%.6f".format(latLng.latitude)}, ${"%.6f".format(latLng.longitude)}"

        geocodeJob = lifecycleScope.launch {
            // Debounce rapid camera moves
            delay(300)

            try {
                val result = searchService.reverseGeocode(latLng.latitude, latLng.longitude)

                if (result != null) {
                    // Raw values are stored even when empty; the labels substitute placeholders,
                    // while confirm falls back from name to address.
                    currentLocationName = result.name
                    currentLocationAddress = result.address

                    binding.tvLocationName.text = result.name.ifEmpty { "未知位置" }
                    binding.tvLocationAddress.text = result.address.ifEmpty { "未知地址" }
                } else {
                    // A null result restores the same coordinate fallback as the synchronous step
                    // above.
                    currentLocationName = "未知位置"
                    currentLocationAddress = "坐标：${"%.6f".format(latLng.latitude)}, ${"%.6f".format(latLng.longitude)}"

                    binding.tvLocationName.text = currentLocationName
                    binding.tvLocationAddress.text = currentLocationAddress
                }
            } catch (e: Exception) {
                // A newer center cancelled this lookup; its loading text stays.
                if (e is CancellationException) throw e
                // Only the labels change here; the fields keep the coordinate fallback, so
                // confirming still returns usable coordinates.
                binding.tvLocationName.text = "获取位置失败"
                binding.tvLocationAddress.text = "请重试"
            }
        }
    }

    private fun confirmSelection() {
        // An empty name takes the address: a geocode with an empty name and address X yields name
        // X.
        val locationPoint = LocationPoint(
            name = currentLocationName.ifEmpty { currentLocationAddress },
            address = currentLocationAddress,
            latitude = currentCenterLatLng.latitude,
            longitude = currentCenterLatLng.longitude
        )

        val resultIntent = Intent().apply {
            putExtra(EXTRA_RESULT_LOCATION, gson.toJson(locationPoint))
        }
        // RESULT_OK is set only here; cancel or back finish without a result, so the caller
        // receives RESULT_CANCELED.
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.mapView.onDestroy()
    }
}
