/*
 * Lets the user pick a place by keyword search, from a stored history, from the device's last
 * known position, or through the map point picker. The chosen place goes back to the caller as a
 * Gson JSON string under MapPointPickerActivity's result key. Every route ends in selectLocation,
 * which moves the place to the top of the history, persists the list to SharedPreferences, then
 * finishes with RESULT_OK. Typing drives a delayed search coroutine whose outcome switches between
 * four visible states: history, searching, results and empty. The history lives in memory in
 * `history` and is written back in full after each change, capped at MAX_HISTORY_COUNT entries.
 */
package com.telmefen.telmefen.ui.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telmefen.telmefen.databinding.ActivityLocationPickerBinding
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.service.AMapSearchService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 地点选择页面
 * 关键字搜索、历史记录、我的位置、地图选点，选中后以 "result_location"（LocationPoint 的 JSON）返回
 */
class LocationPickerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LocationPickerActivity"
        /**
         * Read by setupToolbar to pick the title; "start", "end" and "waypoint" are the recognised
         * values, and anything else gets the generic title.
         */
        const val EXTRA_PICKING_TYPE = "picking_type"
        /**
         * Zero-based; the title shows it plus one, so index 0 is titled as waypoint 1.
         */
        const val EXTRA_WAYPOINT_INDEX = "waypoint_index"

        /**
         * The history JSON is kept in this preferences file under PREF_LOCATION_HISTORY.
         */
        private const val PREFS_NAME = "telmefen_prefs"
        private const val PREF_LOCATION_HISTORY = "location_history"
        /**
         * Oldest entries beyond this count are dropped when a new place is recorded.
         */
        private const val MAX_HISTORY_COUNT = 20
    }

    private lateinit var binding: ActivityLocationPickerBinding
    private lateinit var searchService: AMapSearchService

    private lateinit var historyAdapter: LocationAdapter
    private lateinit var searchAdapter: LocationAdapter

    /**
     * Replaced as a whole by loadHistory, then changed in place by saveToHistory, deleteHistory
     * and clearHistory, each of which persists it straight away.
     */
    private var history = mutableListOf<LocationPoint>()
    /**
     * The pending delayed search, kept so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null

    private val gson = Gson()

    // 地图选点返回的结果与本页面的返回格式相同（LocationPoint 的 JSON）
    private val mapPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A non-OK result or a missing extra leaves this screen open with nothing selected.
            val locationJson = result.data?.getStringExtra(MapPointPickerActivity.EXTRA_RESULT_LOCATION)
            locationJson?.let {
                // Map-picked points also go through selectLocation, so they enter the history too.
                selectLocation(gson.fromJson(it, LocationPoint::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Obtained before any search or reverse-geocode call can run.
        searchService = AMapSearchService.getInstance(this)

        setupImmersiveStatusBar()
        setupEdgeToEdge()
        setupToolbar()
        setupLists()
        setupSearch()
        setupQuickOptions()

        // Must follow setupLists, because it submits to historyAdapter, which is created there;
        // showHistoryState then needs the loaded list to decide whether the history section shows.
        loadHistory()
        showHistoryState()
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
        // Captured once, outside the listener, because insets can be dispatched many times.
        val originalTopPadding = toolbar.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            toolbar.updatePadding(top = insets.top + originalTopPadding)
            // The lists end above the navigation bar.
            view.updatePadding(bottom = insets.bottom)

            windowInsets
        }
    }

    /**
     * 标题随选择类型变化
     */
    private fun setupToolbar() {
        // A missing type becomes an empty string and falls to the generic title.
        val pickingType = intent.getStringExtra(EXTRA_PICKING_TYPE) ?: ""
        val waypointIndex = intent.getIntExtra(EXTRA_WAYPOINT_INDEX, 0)

        // For example, type "waypoint" with index 2 gives the title for the third waypoint.
        binding.tvTitle.text = when (pickingType) {
            "start" -> "选择起点"
            "end" -> "选择终点"
            "waypoint" -> "选择途经点${waypointIndex + 1}"
            else -> "选择地点"
        }

        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    private fun setupLists() {
        // 历史记录：点击选中，左滑出现删除按钮
        historyAdapter = LocationAdapter(
            isHistory = true,
            onItemClick = { location -> selectLocation(location) },
            onItemDelete = { location -> deleteHistory(location) }
        )
        binding.rvHistory.layoutManager = LinearLayoutManager(this)
        binding.rvHistory.adapter = historyAdapter

        searchAdapter = LocationAdapter(
            isHistory = false,
            onItemClick = { location -> selectLocation(location) }
        )
        binding.rvSearchResults.layoutManager = LinearLayoutManager(this)
        binding.rvSearchResults.adapter = searchAdapter

        // Clears both the stored and the shown history, with no confirmation step.
        binding.tvClearHistory.setOnClickListener {
            clearHistory()
        }
    }

    private fun setupSearch() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Trimmed, so text made only of spaces counts as empty and returns to the history
                // state.
                val keyword = s?.toString()?.trim().orEmpty()
                binding.ivClearSearch.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE
                search(keyword)
            }
        })

        binding.ivClearSearch.setOnClickListener {
            // Setting empty text fires afterTextChanged, which hides this icon and shows the
            // history again.
            binding.etSearch.setText("")
        }
    }

    private fun setupQuickOptions() {
        binding.btnMyLocation.setOnClickListener {
            pickMyLocation()
        }

        binding.btnMapPicker.setOnClickListener {
            // The result comes back through mapPickerLauncher.
            mapPickerLauncher.launch(Intent(this, MapPointPickerActivity::class.java))
        }
    }

    // ==================== 搜索 ====================

    private fun search(keyword: String) {
        // Cancelling the previous job drops a search for older text. Only the text still present
        // after the 500 ms delay reaches the search service.
        searchJob?.cancel()

        // An empty keyword returns to the history without calling the service; the cancel above
        // has already stopped any pending search.
        if (keyword.isEmpty()) {
            showHistoryState()
            return
        }

        // The searching state shows at once, before the 500 ms wait.
        showSearchingState(keyword)

        searchJob = lifecycleScope.launch {
            // If another keystroke arrives within 500 ms, the cancel in the next call ends the
            // coroutine here, and the service is never called.
            delay(500)

            // lifecycleScope runs on the main thread and is cancelled when the activity is
            // destroyed, so results are only applied to live views.
            val results = searchService.searchPOI(keyword)
            Log.d(TAG, "搜索 \"$keyword\" 结果数量: ${results.size}")

            // On no results, the adapter keeps its previous list, hidden behind the empty state.
            if (results.isEmpty()) {
                showEmptyState()
            } else {
                searchAdapter.submitList(results)
                showResultsState()
            }
        }
    }

    private fun showHistoryState() {
        // The history section is hidden when nothing is stored, so an empty history leaves the
        // area blank.
        binding.layoutHistory.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        binding.layoutSearching.visibility = View.GONE
        binding.rvSearchResults.visibility = View.GONE
        binding.layoutEmpty.visibility = View.GONE
    }

    private fun showSearchingState(keyword: String) {
        binding.tvSearchingHint.text = "正在搜索“$keyword”..."
        binding.layoutHistory.visibility = View.GONE
        binding.layoutSearching.visibility = View.VISIBLE
        binding.rvSearchResults.visibility = View.GONE
        binding.layoutEmpty.visibility = View.GONE
    }

    private fun showResultsState() {
        binding.layoutHistory.visibility = View.GONE
        binding.layoutSearching.visibility = View.GONE
        binding.rvSearchResults.visibility = View.VISIBLE
        binding.layoutEmpty.visibility = View.GONE
    }

    private fun showEmptyState() {
        binding.layoutHistory.visibility = View.GONE
        binding.layoutSearching.visibility = View.GONE
        binding.rvSearchResults.visibility = View.GONE
        binding.layoutEmpty.visibility = View.VISIBLE
    }

    // ==================== 我的位置 ====================

    /**
     * 取设备最近一次定位结果，逆地理编码后作为选中地点
     */
    private fun pickMyLocation() {
        // Null when no location permission is held or no fix is stored; this screen does not
        // request the permission.
        val location = getLastKnownLocation()
        if (location == null) {
            Toast.makeText(this, "无法获取当前位置，请检查定位权限", Toast.LENGTH_SHORT).show()
            return
        }

        // Shown only when a fix exists; the reverse geocode then runs in a coroutine.
        Toast.makeText(this, "正在获取当前位置...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            val result = searchService.reverseGeocode(location.latitude, location.longitude)

            // With no geocode result the point is still usable, named by its coordinates.
            val point = result ?: LocationPoint(
                name = "我的位置",
                address = "坐标：${"%.6f".format(location.latitude)}, ${"%.6f".format(location.longitude)}",
                latitude = location.latitude,
                longitude = location.longitude
            )
            // selectLocation finishes the screen, so nothing runs after it.
            selectLocation(point)
        }
    }

    /**
     * 系统定位服务中最新的一次定位（GPS 或网络），没有权限或没有定位时返回 null
     */
    private fun getLastKnownLocation(): Location? {
        // Either fine or coarse permission is enough.
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return null

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers with no stored fix drop out through mapNotNull. The newest remaining fix wins:
        // a GPS fix at time 1000 and a network fix at 2000 give the network one. If no provider
        // has a fix, the result is null.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider -> locationManager.getLastKnownLocation(provider) }
            .maxByOrNull { it.time }
    }

    // ==================== 选中与历史记录 ====================

    private fun selectLocation(location: LocationPoint) {
        // Saved before finishing, so the next opening of this screen lists it.
        saveToHistory(location)

        val resultIntent = Intent().apply {
            // Same format as MapPointPickerActivity: a Gson JSON string of LocationPoint.
            putExtra(MapPointPickerActivity.EXTRA_RESULT_LOCATION, gson.toJson(location))
        }
        // The caller receives the JSON only through this result; finish follows straight away.
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    private fun loadHistory() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Null when no history has ever been saved.
        val json = prefs.getString(PREF_LOCATION_HISTORY, null)
        history = if (json.isNullOrEmpty()) {
            mutableListOf()
        } else {
            val type = object : TypeToken<MutableList<LocationPoint>>() {}.type
            // fromJson can return null, for example for the text "null"; the elvis falls back to
            // an empty list.
            gson.fromJson<MutableList<LocationPoint>>(json, type) ?: mutableListOf()
        }
        // A copy is submitted, so later in-place changes to history do not alter the list the
        // adapter holds.
        historyAdapter.submitList(history.toList())
    }

    private fun persistHistory() {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_LOCATION_HISTORY, gson.toJson(history))
            .apply()
    }

    /**
     * 记录选中的地点：同名同坐标的旧记录被移到最前
     */
    private fun saveToHistory(location: LocationPoint) {
        // Duplicates are matched by name and exact coordinates, not by id; the same name with
        // slightly different coordinates stays as a separate entry.
        history.removeAll {
            it.name == location.name &&
                it.latitude == location.latitude &&
                it.longitude == location.longitude
        }
        // Newest first.
        history.add(0, location)
        // With 20 stored and a new distinct place, the size reaches 21 and the last, oldest entry
        // is dropped.
        while (history.size > MAX_HISTORY_COUNT) {
            history.removeAt(history.size - 1)
        }
        // The history adapter is not refreshed here, because selectLocation finishes the screen
        // right after.
        persistHistory()
    }

    private fun deleteHistory(location: LocationPoint) {
        // Deletion matches by id, unlike saveToHistory's name-and-coordinates match, and removes
        // every entry with that id.
        history.removeAll { it.id == location.id }
        persistHistory()
        historyAdapter.submitList(history.toList())
        if (history.isEmpty()) {
            // Only the history section is hidden; the other state views keep their visibility.
            binding.layoutHistory.visibility = View.GONE
        }
    }

    private fun clearHistory() {
        history.clear()
        persistHistory()
        historyAdapter.submitList(emptyList())
        // Hidden directly, because showHistoryState is not called here.
        binding.layoutHistory.visibility = View.GONE
    }
}
