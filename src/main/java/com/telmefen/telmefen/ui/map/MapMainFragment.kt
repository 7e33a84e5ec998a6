/*
 * Shows a map of cameras, lets the user search them, and draws a planned route with its start, end
 * and waypoint markers. It also guides the user from picking a navigation mode to launching
 * navigation. onViewCreated binds the map, installs map listeners, button and search handlers,
 * preloads route-point icons, and then subscribes to AppState LiveData. From then on the observers
 * drive updateCameraMarkers, updateRoutes and the navigation button. The navigation button leads
 * to showNavigationOptionsDialog, then startNavigationWithMode, then showNavigationConfirmDialog,
 * then executeNavigation. On the way, startNavigationWithMode reuses, waits for, or starts a route
 * precalculation in AMapNaviService. hasPreCalculated, lastRouteUpdateTrigger,
 * isBackgroundPreCalculating, pendingNavigationAfterPreCalculate and pendingNaviMode link the
 * background and on-demand precalculation paths.
 */
package com.telmefen.telmefen.ui.map

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.telmefen.telmefen.R
import com.telmefen.telmefen.databinding.FragmentMapMainBinding
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.model.CameraPoint
import com.telmefen.telmefen.model.CameraType
import com.telmefen.telmefen.model.NavigationMode
import com.telmefen.telmefen.model.RouteComparisonResult
import com.telmefen.telmefen.service.AMapNaviService
import com.telmefen.telmefen.ui.camera.CameraDetailActivity
import com.telmefen.telmefen.ui.navigation.NavigationActivity

/**
 * 地图主页Fragment
 * 
 * 功能特点：
 * 1. 使用自定义PNG图标标记探头位置
 * 2. 探头信息浮窗
 * 3. 支持路线绘制和样式定制
 */
class MapMainFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window. For that reason the asynchronous precalculation callbacks test _binding before
     * touching any view.
     */
    private var _binding: FragmentMapMainBinding? = null
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated. The lifecycle overrides at the end forward onResume, onPause,
     * onSaveInstanceState and onDestroy to this view, which the map widget needs in order to run
     * and release its rendering.
     */
    private lateinit var mapView: MapView
    /**
     * Taken from mapView.map right after mapView.onCreate. It is the single map instance on which
     * every marker, polyline, listener and camera move in this class is placed.
     */
    private lateinit var aMap: AMap
    /**
     * Shared state from AppState.getInstance, read throughout for cameras, route points, VIP
     * status, navigation state and the route update trigger. It must be set before observeData or
     * any click handler runs.
     */
    private lateinit var appState: AppState

    // 高德导航服务
    private var naviService: AMapNaviService? = null

    // 搜索适配器
    private var searchAdapter: CameraSearchAdapter? = null
    /**
     * Copy of the last camera list, kept only for search filtering. It is emptied in review mode,
     * so searches then find nothing.
     */
    private var allCameras: List<CameraPoint> = emptyList()

    // 探头标记列表
    internal val cameraMarkers = mutableListOf<Marker>()
    
    // 当前选中的探头
    private var selectedCamera: CameraPoint? = null
    
    // 路线线条列表
    private val routePolylines = mutableListOf<Polyline>()
    
    // 起点/终点图标
    private var startPointIcon: BitmapDescriptor? = null
    /**
     * Filled once by preloadRoutePointIcons and left null if decoding fails.
     * updateRoutePointMarkers then falls back to a coloured default marker.
     */
    private var endPointIcon: BitmapDescriptor? = null
    private var waypointIcon: BitmapDescriptor? = null
    
    // 起点/终点标记
    private var startMarker: Marker? = null
    /**
     * Kept so that updateRoutePointMarkers can remove the previous start and end markers before
     * adding new ones.
     */
    private var endMarker: Marker? = null
    
    // 途经点标记列表
    private val waypointMarkers = mutableListOf<Marker>()

    // 图标缓存（避免重复加载）
    private val iconCache = mutableMapOf<CameraType, BitmapDescriptor>()
    
    // 首次定位标志
    private var hasSetInitialLocation = false
    
    // 首次定位缩放级别
    private val initialLocateZoom = 16f
    
    // 用户是否已交互地图（触摸后不再自动移动）
    private var userHasInteractedWithMap = false
    
    // 预计算路相关
    private var pendingNaviMode: NavigationMode = NavigationMode.SIMULATOR
    private var isPreCalculating = false  // 显式规划按钮触发的预计算
    /**
     * True while a background run started by startBackgroundPreCalculate is in flight.
     * startNavigationWithMode then waits for it instead of starting a second calculation.
     */
    private var isBackgroundPreCalculating = false  // 后台静默预计算（仅VIP用户）
    /**
     * Set when the user asks to navigate during a background run. The background completion clears
     * it and opens the appropriate dialog itself.
     */
    private var pendingNavigationAfterPreCalculate = false  // 后台预计算完成后待处理的导航
    /**
     * Together with lastRouteUpdateTrigger this forms the cache key. A stored result is reused
     * only if hasPreCalculated is true and lastRouteUpdateTrigger equals the current AppState
     * trigger.
     */
    private var hasPreCalculated = false
    /**
     * Whole-route comparison from the last finished precalculation; showNavigationConfirmDialog
     * reads it to show the same or different badge.
     */
    private var routeComparisonResult: RouteComparisonResult? = null
    /**
     * Per-segment comparisons copied from the service when a precalculation finishes, used to list
     * the differing segment numbers.
     */
    private var segmentComparisonResults: List<RouteComparisonResult> = emptyList()
    
    // routeUpdateTrigger 变化监听（VIP用户后台预计算）
    private var lastRouteUpdateTrigger: Int = -1  // 记录上次处理的trigger值

    // 回调接口
    private var onShowMine: (() -> Unit)? = null
    /**
     * Invoked at click time, so they may be registered any time after creation. Until setCallbacks
     * is called, the mine and route plan buttons do nothing.
     */
    private var onShowRoutePlan: (() -> Unit)? = null

    /**
     * 设置回调
     */
    fun setCallbacks(
        onShowMine: () -> Unit,
        onShowRoutePlan: () -> Unit
    ) {
        this.onShowMine = onShowMine
        this.onShowRoutePlan = onShowRoutePlan
    }

    override fun onCreateView(
        inflater: LayoutInflater, 
        container: ViewGroup?, 
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        _binding = FragmentMapMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        appState = AppState.getInstance(requireContext())
        
        // 设置 EdgeToEdge 适配
        setupEdgeToEdge()
        
        mapView = binding.mapView
        // mapView.onCreate receives the saved state and must run before mapView.map is read or any
        // other map call is made.
        mapView.onCreate(savedInstanceState)
        aMap = mapView.map

        setupMap()
        setupButtons()
        setupSearch()
        preloadRoutePointIcons()  // 预加载起点/终点/途经点图标
        // Observers are registered last because LiveData delivers the current value as soon as an
        // observer is added. The map listeners and the preloaded route-point icons must already
        // exist when the first camera list or route arrives.
        observeData()
    }

    /**
     * 设置 EdgeToEdge 适配 - 让 UI 元素适应状态栏和导航栏
     */
    private fun setupEdgeToEdge() {
        // 获取原始 padding
        val searchContainer = binding.searchContainer
        // The original paddings are captured once, outside the listener, so that repeated inset
        // dispatches add the bar height to a fixed base. For example, a base top padding of 12px
        // with a 24px status bar yields 36px on every dispatch instead of 36, then 60.
        val originalPaddingTop = searchContainer.paddingTop
        // paddingLeft is reused as both the left and right padding in the listener below, so the
        // right padding follows the left one.
        val originalPaddingStart = searchContainer.paddingLeft
        
        val bottomContainer = binding.bottomButtonsContainer
        val originalPaddingBottom = bottomContainer.paddingBottom
        val originalPaddingStartBottom = bottomContainer.paddingLeft
        
        // 监听 WindowInsets 变化
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            // 顶部搜索框：原始 padding + 状态栏高度
            searchContainer.setPadding(
                originalPaddingStart,
                originalPaddingTop + systemBars.top,
                originalPaddingStart,
                searchContainer.paddingBottom
            )
            
            // 底部按钮：原始 padding + 导航栏高度
            bottomContainer.setPadding(
                originalPaddingStartBottom,
                bottomContainer.paddingTop,
                originalPaddingStartBottom,
                originalPaddingBottom + systemBars.bottom
            )
            
            // Returning the insets unchanged leaves them available to the other views under the
            // root.
            insets
        }
    }

    /**
     * 初始化地图
     */
    private fun setupMap() {
        // 启用我的位置图层
        val myLocationStyle = MyLocationStyle()
        // This style, with a 2000 ms update interval, is in force only until the first fix or the
        // first touch. Both of those replace it with LOCATION_TYPE_SHOW.
        myLocationStyle.myLocationType(5)
        myLocationStyle.interval(2000)
        aMap.myLocationStyle = myLocationStyle
        aMap.isMyLocationEnabled = true

        // 设置地图UI
        aMap.uiSettings.apply {
            isZoomControlsEnabled = false
            isMyLocationButtonEnabled = false
            isScaleControlsEnabled = true
        }

        // 设置初始地图视图（北京）
        val beijing = LatLng(39.909088, 116.397643)
        // Fallback view shown until the first location fix arrives, or for good if the user
        // touches the map first.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(beijing, 12f))

        // 监听地图触摸事件，标记用户已交互
        aMap.setOnMapTouchListener { 
            // The guard makes the touch handling run once; later touches leave the location style
            // alone.
            if (!userHasInteractedWithMap) {
                userHasInteractedWithMap = true
                hasSetInitialLocation = true  // 触摸后也标记已定位，避免后续自动移动
                Log.d("MapMainFragment", "🗺️ 用户已触摸地图，禁用自动定位移动")
                
                // 切换为只显示位置，避免持续自动追踪
                val locationStyle = MyLocationStyle()
                locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW)  // 只显示位置，不追踪
                aMap.myLocationStyle = locationStyle
            }
        }

        // 监听我的位置变化 - 首次定位时自动移动到用户位置
        aMap.setOnMyLocationChangeListener { location ->
            if (!hasSetInitialLocation && !userHasInteractedWithMap && location != null) {
                hasSetInitialLocation = true
                val userLatLng = LatLng(location.latitude, location.longitude)
                // After this animation the style switches to show-only, so later fixes move the
                // blue dot but not the camera.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, initialLocateZoom))
                Log.d("MapMainFragment", "📍 首次定位成功，移动到用户位置: $userLatLng")
                
                // 定位成功后禁用持续追踪
                val locationStyle = MyLocationStyle()
                locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW)
                aMap.myLocationStyle = locationStyle
            }
        }

        // 自定义InfoWindow
        aMap.setInfoWindowAdapter(object : com.amap.api.maps.AMap.InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker?): View {
                // A new callout view is inflated for each marker shown. The text falls back from
                // the camera name to the marker title and then to a placeholder. Route-point
                // markers carry no CameraPoint, so they show their title.
                val view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.layout_camera_callout, null)
                
                val camera = marker?.`object` as? CameraPoint
                val tvCameraName = view.findViewById<TextView>(R.id.tvCameraName)
                tvCameraName.text = camera?.name ?: marker?.title ?: "未知探头"
                
                return view
            }

            override fun getInfoContents(marker: Marker?): View? = null
        })

        // 设置InfoWindow点击事件 - 跳转到详情页
        aMap.setOnInfoWindowClickListener { marker ->
            val camera = marker.`object` as? CameraPoint
            if (camera != null) {
                // 隐藏气泡
                marker.hideInfoWindow()
                // 跳转到探头详情页
                CameraDetailActivity.start(requireContext(), camera)
            }
        }

        // 设置标记点击事件 - 显示InfoWindow气泡
        aMap.setOnMarkerClickListener { marker ->
            val camera = marker.`object` as? CameraPoint
            // Returning true consumes the click for camera markers, so this handler alone shows
            // the bubble and pans the map. Returning false for route-point markers leaves their
            // click to the map's default handling.
            if (camera != null) {
                selectedCamera = camera
                // 用户点击标记后，标记已交互并禁用自动定位移动
                hasSetInitialLocation = true
                userHasInteractedWithMap = true
                // 显示InfoWindow气泡
                marker.showInfoWindow()
                // 地图定位到该探头
                aMap.animateCamera(CameraUpdateFactory.newLatLng(camera.coordinate))
                true
            } else {
                false
            }
        }
        
        // 点击地图其他区域关闭InfoWindow
        aMap.setOnMapClickListener {
            // Hides only camera callouts, because route-point markers are not kept in
            // cameraMarkers.
            cameraMarkers.forEach { it.hideInfoWindow() }
        }
    }

    /**
     * 设置按钮点击事件
     */
    private fun setupButtons() {
        // 我的（侧边栏）
        binding.btnMine.setOnClickListener {
            onShowMine?.invoke()
        }

        // 路线规划
        binding.btnRoutePlan.setOnClickListener {
            onShowRoutePlan?.invoke()
        }

        // 开始/停止导航
        binding.btnStartNavi.setOnClickListener {
            // A null navigation state counts as not navigating, so the first tap opens the mode
            // choice.
            if (appState.isNavigating.value == true) {
                stopNavigation()
            } else {
                // 显示导航方式选择弹窗（检查逻辑在 showNavigationOptions 内部）
                showNavigationOptions()
            }
        }

        // 跳转到定位点
        binding.btnLocation.setOnClickListener {
            locateToCurrentPosition()
        }
    }

    /**
     * 设置搜索功能
     */
    private fun setupSearch() {
        // 创建搜索适配器
        searchAdapter = CameraSearchAdapter { camera ->
            // 点击搜索结果项，定位到探头
            selectedCamera = camera
            // 搜索定位后标记已交互并禁用自动定位移动
            hasSetInitialLocation = true
            userHasInteractedWithMap = true
            
            // 清空输入框和搜索结果
            binding.etSearch.setText("")
            binding.rvSearchResults.visibility = View.GONE
            binding.etSearch.clearFocus()
            
            // 隐藏键盘
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
            
            // 地图定位到该探头
            aMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(camera.coordinate, 17f),
                object : AMap.CancelableCallback {
                    override fun onFinish() {
                        // 动画完成后弹出信息窗口
                        showCameraInfo(camera)
                    }
                    // If the animation is interrupted, for example by a touch, no info sheet is
                    // shown.
                    override fun onCancel() {}
                }
            )
        }
        binding.rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSearchResults.adapter = searchAdapter

        // 搜索输入监听
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit refilters at once, so the list always reflects the current text.
                val query = s?.toString() ?: ""
                updateSearchResults(query)
                // 控制清空按钮的显示
                binding.ivClearSearch.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
            }
        })

        // 焦点变化时显示/隐藏取消按钮
        binding.etSearch.setOnFocusChangeListener { _, hasFocus ->
            binding.tvCancelSearch.visibility = if (hasFocus) View.VISIBLE else View.GONE
        }

        // 清空搜索按钮
        binding.ivClearSearch.setOnClickListener {
            // Setting empty text also triggers updateSearchResults with an empty query.
            binding.etSearch.setText("")
            binding.rvSearchResults.visibility = View.GONE
        }

        // 取消搜索按钮
        binding.tvCancelSearch.setOnClickListener {
            binding.etSearch.setText("")
            binding.etSearch.clearFocus()
            binding.rvSearchResults.visibility = View.GONE
            binding.tvCancelSearch.visibility = View.GONE
            // 隐藏键盘
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
        }

        // 回车搜索
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search action only drops focus, because results are already filtered live;
                // the list stays visible.
                binding.etSearch.clearFocus()
                true
            } else {
                false
            }
        }
    }

    /**
     * 更新搜索结果
     */
    private fun updateSearchResults(query: String) {
        // An empty query hides the list without submitting anything, so the adapter still holds
        // the previous matches while hidden.
        if (query.isEmpty()) {
            binding.rvSearchResults.visibility = View.GONE
            return
        }

        // 过滤探头列表
        val filteredCameras = allCameras.filter { camera ->
            camera.name.contains(query, ignoreCase = true)
        }.take(20) // 最多显示20条

        searchAdapter?.submitList(filteredCameras)
        binding.rvSearchResults.visibility = if (filteredCameras.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 观察AppState数据变化
     */
    private fun observeData() {
        // 观察探头列表变化
        appState.cameraList.observe(viewLifecycleOwner) { cameras ->
            // 回看模式下不显示新的探头
            if (appState.isReviewMode.value == true) {
                // 清除已有的探头标记
                cameraMarkers.forEach { it.remove() }
                cameraMarkers.clear()
                allCameras = emptyList()
                return@observe
            }
            // 保存所有探头用于搜索
            allCameras = cameras
            updateCameraMarkers(cameras)
        }

        // 观察回看模式变化 - 进入回看模式时清除探头标记
        appState.isReviewMode.observe(viewLifecycleOwner) { isReview ->
            if (isReview) {
                // 进入回看模式，清除所有探头标记
                cameraMarkers.forEach { it.remove() }
                cameraMarkers.clear()
                allCameras = emptyList()
                // 隐藏加载动画
                binding.loadingOverlay.visibility = View.GONE
            } else {
                // 退出回看模式，重新加载探头
                appState.cameraList.value?.let { cameras ->
                    allCameras = cameras
                    updateCameraMarkers(cameras)
                }
            }
        }

        // 观察路线方案变化
        appState.routePlanResponse.observe(viewLifecycleOwner) { routes ->
            updateRoutes(routes)
        }

        // 观察加载状态 - 回看模式时不显示加载动画
        appState.isCameraDataLoading.observe(viewLifecycleOwner) { isLoading ->
            // 回看模式下不显示加载动画
            if (appState.isReviewMode.value == true) {
                binding.loadingOverlay.visibility = View.GONE
            } else {
                binding.loadingOverlay.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        }

        // 观察新增探头显示
        appState.shouldShowNewlyAddedToday.observe(viewLifecycleOwner) { shouldShow ->
            if (shouldShow && appState.showPoints.value?.isNotEmpty() == true) {
                // 回看模式下不显示新增点弹窗
                if (appState.isReviewMode.value != true) {
                    showNewlyAddedDialog()
                }
            }
        }

        // 观察导航状态变化
        appState.isNavigating.observe(viewLifecycleOwner) { isNavigating ->
            updateNavigationButton(isNavigating)
        }
        
        // VIP用户后台预计算监听：观察 routeUpdateTrigger 变化
        appState.routeUpdateTrigger.observe(viewLifecycleOwner) { trigger ->
            // 只有已规划过路线、且trigger发生变化时才触发
            if (appState.hasPlannedRoute.value == true) {
                // A trigger is acted on only when a route exists, the value is positive, and it
                // differs from the trigger of the last completed precalculation. Re-delivery of an
                // already computed value, for example when the view is recreated, therefore does
                // nothing.
                if (trigger != lastRouteUpdateTrigger && trigger > 0) {
                    Log.d("MapMainFragment", "📊 路线更新检测到 (trigger=$trigger)，开始后台预计算...")
                    startBackgroundPreCalculate()
                }
            }
        }
    }
    
    /**
     * VIP用户后台预计算
     * 在路线更新时触发，仅VIP用户执行，计算结果用于后续导航快速查询
     */
    private fun startBackgroundPreCalculate() {
        // Background precalculation runs only for VIP users; others calculate on demand when they
        // start navigating.
        if (appState.isVIP.value != true) {
            Log.d("MapMainFragment", "⏭️ 非VIP用户，跳过后台预计算")
            return
        }
        
        val startPoint = appState.startPoint.value
        val endPoint = appState.endPoint.value
        
        if (startPoint == null || endPoint == null) {
            Log.d("MapMainFragment", "⏭️ 起终点缺失，跳过后台预计算")
            return
        }
        
        // 获取当前trigger值
        val currentTrigger = appState.routeUpdateTrigger.value ?: 0
        
        // 检查是否需要重新计算（缓存仍然有效时跳过）
        if (hasPreCalculated && lastRouteUpdateTrigger == currentTrigger) {
            Log.d("MapMainFragment", "✅ 路线未变化，跳过后台预计算")
            return
        }
        
        // 初始化导航服务
        if (naviService == null) {
            naviService = AMapNaviService.getInstance(requireContext())
        }
        
        // 标记为后台预计算（不显示loading）
        isBackgroundPreCalculating = true
        // Clearing hasPreCalculated before the run stops startNavigationWithMode from reusing the
        // old result. That method sees isBackgroundPreCalculating instead and waits.
        hasPreCalculated = false
        
        // 获取参数
        val validWaypoints = appState.waypoints.value?.filter { it.name.isNotEmpty() } ?: emptyList()
        val existingSteps = appState.navigationSteps.value ?: emptyList()
        
        Log.d("MapMainFragment", "🔄 后台预计算开始，途经点数=${validWaypoints.size}，步骤数=${existingSteps.size}")
        
        // 执行静默预计算
        naviService?.preCalculateAndCompare(
            startPoint,
            endPoint,
            validWaypoints,
            existingSteps
        ) { result ->
            // The map screen's view is gone: there is no screen left to update.
            if (_binding == null) return@preCalculateAndCompare
            // State and views are updated only inside runOnUiThread, after the _binding check
            // above.
            requireActivity().runOnUiThread {
                isBackgroundPreCalculating = false
                routeComparisonResult = result
                segmentComparisonResults = naviService?.segmentComparisonResults ?: emptyList()
                hasPreCalculated = true
                lastRouteUpdateTrigger = currentTrigger
                
                Log.d("MapMainFragment", "✅ 后台预计算完成，一致性=${result?.isConsistent}, 分段数=${naviService?.navigationSegments?.size}")
                
                // 如果有待处理的navigation请求，立即执行
                if (pendingNavigationAfterPreCalculate) {
                    pendingNavigationAfterPreCalculate = false
                    // 隐藏可能存在的loading弹窗
                    binding.verifyRouteOverlay.visibility = View.GONE
                    
                    // A null service or segment list counts as one segment, so the confirm dialog
                    // is shown.
                    val segmentCount = naviService?.navigationSegments?.size ?: 1
                    if (pendingNaviMode == NavigationMode.AMAP_APP && segmentCount > 1) {
                        showWaypointLimitDialog(segmentCount)
                    } else {
                        showNavigationConfirmDialog()
                    }
                }
            }
        }
    }

    /**
     * 更新探头标记
     */
    private fun updateCameraMarkers(cameras: List<CameraPoint>) {
        // 移除旧标记
        cameraMarkers.forEach { it.remove() }
        // Existing markers are removed first, so a repeated delivery of the same list never
        // duplicates pins.
        cameraMarkers.clear()

        // 添加新标记
        cameras.forEach { camera ->
            val icon = getOrCreateIcon(camera.cameraType)
            val markerOptions = MarkerOptions()
                .position(camera.coordinate)
                .icon(icon)
                .anchor(0.5f, 1.0f)  // 底部居中对齐
                .title(camera.name)

            val marker = aMap.addMarker(markerOptions)
            // Attaching the CameraPoint is what lets the click, info window and callout handlers
            // recognise camera markers.
            marker.`object` = camera
            cameraMarkers.add(marker)
        }
    }

    /**
     * 获取或创建PNG图标
     */
    private fun getOrCreateIcon(type: CameraType): BitmapDescriptor {
        // 检查缓存
        iconCache[type]?.let { return it }

        // 根据类型选择图标资源
        val resId = when (type) {
            CameraType.SIX_RING_IN -> R.drawable.location_red      // 六环内 - 红色
            CameraType.SIX_RING_OUT -> R.drawable.location_blue    // 六环外 - 蓝色
            CameraType.TWO_RING_IN -> R.drawable.location_purple   // 二环内 - 紫色
            CameraType.DISCARD -> R.drawable.location_yellow       // 已废弃 - 黄色
        }

        val descriptor = try {
            // Scaled to 24 by 32 dp in pixels. For example, density 3.0 gives 72 by 96 px, and
            // 2.75 gives 66 by 88 px. A null decode or an exception falls back to a hue marker,
            // and that fallback is cached too, so a failed decode is not retried.
            val originalBitmap = BitmapFactory.decodeResource(resources, resId)
            if (originalBitmap != null) {
                // 缩放图标：宽度约24dp，高度约32dp
                val density = resources.displayMetrics.density
                val width = (24 * density).toInt()
                val height = (32 * density).toInt()
                val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true)
                BitmapDescriptorFactory.fromBitmap(scaledBitmap)
            } else {
                getDefaultMarker(type)
            }
        } catch (e: Exception) {
            getDefaultMarker(type)
        }

        // 存入缓存
        iconCache[type] = descriptor
        return descriptor
    }

    /**
     * 获取默认标记图标
     */
    private fun getDefaultMarker(type: CameraType): BitmapDescriptor {
        // Hue fallback whose colours follow the PNG mapping in getOrCreateIcon.
        val color = when (type) {
            CameraType.SIX_RING_IN -> BitmapDescriptorFactory.HUE_RED
            CameraType.SIX_RING_OUT -> BitmapDescriptorFactory.HUE_BLUE
            CameraType.TWO_RING_IN -> BitmapDescriptorFactory.HUE_VIOLET
            CameraType.DISCARD -> BitmapDescriptorFactory.HUE_YELLOW
        }
        return BitmapDescriptorFactory.defaultMarker(color)
    }

    /**
     * 更新路线显示（带白色箭头）
     * - 成功方案：蓝色路线 + 白色箭头
     * - 失败方案：粉色路线 + 白色箭头
     */
    private fun updateRoutes(routes: List<List<LatLng>>) {
        // 清除旧路线
        routePolylines.forEach { it.remove() }
        routePolylines.clear()

        // 获取方案成功状态
        val successList = appState.isSuccessOnPlanRouteForEvery.value ?: emptyList()

        // 绘制新路线
        routes.forEachIndexed { index, route ->
            if (route.isNotEmpty()) {
                // 根据成功状态选择颜色
                val isSuccess = successList.getOrNull(index) ?: true
                val lineColor = if (isSuccess) Color.parseColor("#409EFF") else Color.parseColor("#FF69B4")
                
                // 创建带白色箭头的纹理
                val arrowBitmap = createArrowTexture(lineColor)
                
                val polylineOptions = PolylineOptions()
                    .addAll(route)
                    .width(18f)
                    .geodesic(true)
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)  // 转角圆滑
                    .lineCapType(PolylineOptions.LineCapType.LineCapRound)  // 端点圆形
                
                // 使用自定义纹理（带箭头的路线）
                if (arrowBitmap != null) {
                    // With a texture the arrow image carries the colour, so color() is set only
                    // when texture creation failed.
                    polylineOptions.setCustomTexture(BitmapDescriptorFactory.fromBitmap(arrowBitmap))
                } else {
                    // 如果纹理创建失败，使用默认颜色
                    polylineOptions.color(lineColor)
                }
                
                val polyline = aMap.addPolyline(polylineOptions)
                routePolylines.add(polyline)
            }
        }

        // 移动到路线起点
        if (routes.isNotEmpty() && routes[0].isNotEmpty()) {
            // 标记已定位，避免后续自动移动覆盖
            hasSetInitialLocation = true
            userHasInteractedWithMap = true
            
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(routes[0][0], 14f))
        }
        
        // 更新起点/终点/途经点标记
        updateRoutePointMarkers()
    }
    
    /**
     * 创建带白色箭头的纹理
     * @param bgColor 背景颜色
     * @return 带箭头的位图
     */
    private fun createArrowTexture(bgColor: Int): android.graphics.Bitmap? {
        // Builds a 64 by 200 px tile filled with the line colour and a white arrowhead at its
        // centre. The polyline repeats this tile along the line.
        try {
            val width = 64  // 纹理宽度
            val height = 200  // 纹理高度
            val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(bitmap)
            
            // 绘制背景色
            val bgPaint = android.graphics.Paint().apply {
                color = bgColor
                style = android.graphics.Paint.Style.FILL
                isAntiAlias = true
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
            
            // 绘制白色箭头
            val arrowPaint = android.graphics.Paint().apply {
                color = Color.WHITE
                style = android.graphics.Paint.Style.FILL
                isAntiAlias = true
            }
            
            // 箭头位置：纹理中间
            val centerX = width / 2f
            val centerY = height / 2f
            
            // 箭头尺寸
            val arrowWidth = width * 0.75f   // 箭头宽度
            val arrowHeight = 50f             // 箭头长度
            
            // 绘制等腰三角形箭头（指向前方）
            val path = android.graphics.Path().apply {
                // 箭头顶点（上方中间，指向前方）
                moveTo(centerX, centerY - arrowHeight / 2)
                // 右下角
                lineTo(centerX + arrowWidth / 2, centerY + arrowHeight / 2)
                // 底部凹处
                lineTo(centerX, centerY + arrowHeight / 2 - 18)  // 凹进18像素
                // 左下角
                lineTo(centerX - arrowWidth / 2, centerY + arrowHeight / 2)
                close()
            }
            canvas.drawPath(path, arrowPaint)
            
            // The caller treats the null returned on failure as a signal to draw a plain coloured
            // line instead.
            return bitmap
        } catch (e: Exception) {
            android.util.Log.e("MapMain", "创建箭头纹理失败: ${e.message}")
            return null
        }
    }

    /**
     * 预加载起点/终点/途经点图标
     * 统一缩放到44dp
     */
    private fun preloadRoutePointIcons() {
        val density = resources.displayMetrics.density
        // All three icons are square. For example, density 3.0 gives 132 px. They share one try
        // block, so an exception on one icon leaves it and any later icons null, and their
        // defaults are used.
        val iconSize = (44 * density).toInt()  // 约44dp
        
        try {
            // 加载起点图标
            val startBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_start_point)
            if (startBitmap != null) {
                val scaledStart = Bitmap.createScaledBitmap(startBitmap, iconSize, iconSize, true)
                startPointIcon = BitmapDescriptorFactory.fromBitmap(scaledStart)
            }
            
            // 加载终点图标
            val endBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_end_point)
            if (endBitmap != null) {
                val scaledEnd = Bitmap.createScaledBitmap(endBitmap, iconSize, iconSize, true)
                endPointIcon = BitmapDescriptorFactory.fromBitmap(scaledEnd)
            }
            
            // 加载途径点图标
            val waypointBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_waypoint)
            if (waypointBitmap != null) {
                val scaledWaypoint = Bitmap.createScaledBitmap(waypointBitmap, iconSize, iconSize, true)
                waypointIcon = BitmapDescriptorFactory.fromBitmap(scaledWaypoint)
            }
            
            android.util.Log.d("MapMain", "✅ 起点/终点/途经点图标预加载完成")
        } catch (e: Exception) {
            android.util.Log.e("MapMain", "加载起点/终点/途经点图标失败", e)
        }
    }
    
    /**
     * 更新路线点标记（起点 + 终点 + 途经点）
     * 图标未加载时使用默认Marker
     */
    private fun updateRoutePointMarkers() {
        // 移除旧标记
        startMarker?.remove()
        // Old markers are removed and cleared first, so a point that has since been unset leaves
        // no marker behind.
        startMarker = null
        endMarker?.remove()
        endMarker = null
        waypointMarkers.forEach { it.remove() }
        waypointMarkers.clear()
        
        val startPoint = appState.startPoint.value
        val endPoint = appState.endPoint.value
        val validWaypoints = appState.waypoints.value?.filter { it.name.isNotEmpty() } ?: emptyList()
        
        // 添加起点标记（默认绿色）
        if (startPoint != null) {
            // Falls back to green, red and blue default markers for start, end and waypoints when
            // preloading produced no icon.
            val startIcon: BitmapDescriptor = startPointIcon ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)
            val startMarkerOptions = MarkerOptions()
                .position(LatLng(startPoint.latitude, startPoint.longitude))
                .title(startPoint.name)
                .icon(startIcon)
                .anchor(0.5f, 1.0f)
            startMarker = aMap.addMarker(startMarkerOptions)
            android.util.Log.d("MapMain", "📍 添加起点标记: ${startPoint.name}")
        }
        
        // 添加终点标记（默认红色）
        if (endPoint != null) {
            val endIcon: BitmapDescriptor = endPointIcon ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)
            val endMarkerOptions = MarkerOptions()
                .position(LatLng(endPoint.latitude, endPoint.longitude))
                .title(endPoint.name)
                .icon(endIcon)
                .anchor(0.5f, 1.0f)
            endMarker = aMap.addMarker(endMarkerOptions)
            android.util.Log.d("MapMain", "📍 添加终点标记: ${endPoint.name}")
        }
        
        // 添加途经点标记（默认蓝色）
        validWaypoints.forEachIndexed { index, waypoint ->
            val waypointMarkerIcon: BitmapDescriptor = waypointIcon ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)
            val waypointMarkerOptions = MarkerOptions()
                .position(LatLng(waypoint.latitude, waypoint.longitude))
                .title(waypoint.name)
                .icon(waypointMarkerIcon)
                .anchor(0.5f, 1.0f)
            val waypointMarker = aMap.addMarker(waypointMarkerOptions)
            waypointMarkers.add(waypointMarker)
            android.util.Log.d("MapMain", "📍 添加途经点${index + 1}标记: ${waypoint.name}")
        }
        
        android.util.Log.d("MapMain", "📍 起点/终点/途经点标记更新完成（途经点数: ${waypointMarkers.size}）")
    }

    /**
     * 显示探头信息底部弹窗
     */
    private fun showCameraInfo(camera: CameraPoint) {
        // 先移动地图中心到探头位置，然后显示弹窗
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(camera.coordinate, 17f))

        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_camera_info, null)

        view.findViewById<TextView>(R.id.tvCameraName).text = camera.name
        
        // 设置发现时间
        val timeText = if (camera.time.isNullOrEmpty()) {
            "发现时间：暂无数据"
        } else {
            "发现时间：${camera.time}"
        }
        view.findViewById<TextView>(R.id.tvDiscoveryTime).text = timeText

        // 根据探头类型设置样式和文字
        val (typeText, bgColor) = when (camera.cameraType) {
            CameraType.SIX_RING_IN -> Pair("六环内探头", Color.parseColor("#FF4444"))
            CameraType.SIX_RING_OUT -> Pair("六环外探头", Color.parseColor("#3399FF"))
            CameraType.TWO_RING_IN -> Pair("二环内探头", Color.parseColor("#9933FF"))
            CameraType.DISCARD -> Pair("已废弃探头", Color.parseColor("#FFAA00"))
        }

        view.findViewById<TextView>(R.id.tvCameraType).text = typeText
        
        // 设置类型指示器颜色
        view.findViewById<View>(R.id.viewTypeIndicator).background.let {
            (it as? GradientDrawable)?.setColor(bgColor)
        }
        
        val dialog = AlertDialog.Builder(requireContext(), R.style.BottomSheetDialogTheme)
            .setView(view)
            .create()
            
        // 设置弹窗从底部弹出
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawableResource(android.R.color.transparent)
            attributes?.windowAnimations = R.style.BottomSheetAnimation
        }

        // 查看详情按钮
        view.findViewById<View>(R.id.btnViewDetail).setOnClickListener {
            dialog.dismiss()
            CameraDetailActivity.start(requireContext(), camera)
        }

        // 关闭按钮
        view.findViewById<View>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * 显示导航方式选择弹窗（从路线规划页直接进入时检查）
     */
    private fun showNavigationOptions() {
        // Fails early when no route is planned; VIP status is checked later, in
        // startNavigationWithMode.
        if (appState.hasPlannedRoute.value != true) {
            showMessage("请先在路线规划页面规划路线")
            return
        }
        
        // 显示底部导航选项弹窗
        showNavigationOptionsDialog()
    }
    
    /**
     * 显示导航选项弹窗
     */
    private fun showNavigationOptionsDialog() {
        // A full-screen translucent dialog whose root acts as the backdrop: a tap on it dismisses
        // the dialog.
        val dialog = android.app.Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.bottom_sheet_navigation_options, null)
        
        dialog.setContentView(view)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        }
        
        // 点击背景关闭
        view.setOnClickListener {
            dialog.dismiss()
        }
        
        // 点击内容区域不关闭
        view.findViewById<android.widget.LinearLayout>(android.R.id.content)?.setOnClickListener { }
        
        // 模拟导航
        view.findViewById<View>(R.id.btnSimulatorNavi).setOnClickListener {
            dialog.dismiss()
            startNavigationWithMode(NavigationMode.SIMULATOR)
        }
        
        // 实时导航
        view.findViewById<View>(R.id.btnRealtimeNavi).setOnClickListener {
            dialog.dismiss()
            startNavigationWithMode(NavigationMode.REALTIME)
        }
        
        // 高德APP导航
        view.findViewById<View>(R.id.btnAmapAppNavi).setOnClickListener {
            dialog.dismiss()
            startNavigationWithMode(NavigationMode.AMAP_APP)
        }
        
        // 取消
        view.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
    
    /**
     * 开始导航（带预计算逻辑）
     * 优先使用后台预计算结果，实现快速进入导航
     */
    private fun startNavigationWithMode(mode: NavigationMode) {
        // Checks run in this order: VIP, planned route, then start and end points. It then takes
        // one of three paths. Path one: a cached result for the current trigger goes straight to a
        // dialog. Path two: a background run in progress is waited on. Path three: otherwise a
        // visible on-demand calculation starts.
        val isVip = appState.isVIP.value
        val hasRoute = appState.hasPlannedRoute.value
        
        android.util.Log.d("MapMainFragment", "🚗 startNavigationWithMode 被调用, mode=$mode, isVIP=$isVip, hasPlannedRoute=$hasRoute")
        
        if (appState.isVIP.value != true) {
            android.util.Log.d("MapMainFragment", "❌ VIP检查失败")
            showMessage("您的会员已到期，请开通会员后再进行使用")
            return
        }
        
        if (appState.hasPlannedRoute.value != true) {
            android.util.Log.d("MapMainFragment", "❌ 未规划路线")
            showMessage("请先在路线规划页面规划路线")
            return
        }
        
        val startPoint = appState.startPoint.value
        val endPoint = appState.endPoint.value
        if (startPoint == null || endPoint == null) {
            showMessage("起点或终点信息缺失")
            return
        }
        
        // Stored before branching, because the confirm dialog and a background completion both
        // read it later rather than the mode argument.
        pendingNaviMode = mode
        
        // 初始化导航服务
        if (naviService == null) {
            naviService = AMapNaviService.getInstance(requireContext())
        }
        
        // 获取当前trigger值
        val currentTrigger = appState.routeUpdateTrigger.value ?: 0
        
        // 如果已有预计算结果且trigger一致，直接使用缓存
        if (hasPreCalculated && lastRouteUpdateTrigger == currentTrigger) {
            android.util.Log.d("MapMainFragment", "✅ 使用缓存的预算路结果，无需重新计算")
            
            // 检查高德APP多点限制
            val segmentCount = naviService?.navigationSegments?.size ?: 1
            if (mode == NavigationMode.AMAP_APP && segmentCount > 1) {
                showWaypointLimitDialog(segmentCount)
            } else {
                showNavigationConfirmDialog()
            }
            return
        }
        
        // 如果后台预计算还在进行中，显示等待loading
        if (isBackgroundPreCalculating) {
            android.util.Log.d("MapMainFragment", "⏳ 后台预计算进行中，显示等待弹窗...")
            // 设置待处理标志，预算完成后自动弹窗
            pendingNavigationAfterPreCalculate = true
            // 显示loading弹窗（复用已有的verifyRouteOverlay）
            binding.verifyRouteOverlay.visibility = View.VISIBLE
            return
        }
        
        // 执行预计算（显式调用，显示loading）
        isPreCalculating = true
        // The overlay stays up until the callback hides it; the callback also tags the result with
        // the trigger captured above.
        binding.verifyRouteOverlay.visibility = View.VISIBLE
        android.util.Log.d("MapMainFragment", "📊 开始预算路计算...")
        
        // 获取多点路线参数
        val validWaypoints = appState.waypoints.value?.filter { it.name.isNotEmpty() } ?: emptyList()
        val existingSteps = appState.navigationSteps.value ?: emptyList()
        
        naviService?.preCalculateAndCompare(startPoint, endPoint, validWaypoints, existingSteps) { result ->
            if (_binding == null) return@preCalculateAndCompare
            requireActivity().runOnUiThread {
                isPreCalculating = false
                binding.verifyRouteOverlay.visibility = View.GONE
                routeComparisonResult = result
                segmentComparisonResults = naviService?.segmentComparisonResults ?: emptyList()
                hasPreCalculated = true
                lastRouteUpdateTrigger = currentTrigger
                
                // 检查高德APP多点限制
                val segmentCount = naviService?.navigationSegments?.size ?: 1
                // For the app mode with more than one segment, the limit dialog is shown instead
                // of the confirm dialog. Only one segment's waypoints can be handed to the app.
                if (mode == NavigationMode.AMAP_APP && segmentCount > 1) {
                    // 显示多段路线提示弹窗（复用已有的dialog_waypoint_limit）
                    showWaypointLimitDialog(segmentCount)
                    return@runOnUiThread
                }
                
                // 显示导航开始弹窗
                val modeName = when (mode) {
                    NavigationMode.SIMULATOR -> "模拟"
                    NavigationMode.REALTIME -> "实时"
                    NavigationMode.AMAP_APP -> "高德APP"
                }
                android.util.Log.d("MapMainFragment", "✅ 预算路完成，显示导航开始弹窗, 模式: $modeName")
                showNavigationConfirmDialog()
            }
        }
    }
    
    /**
     * 显示导航确认弹窗（使用预计算结果）
     */
    private fun showNavigationConfirmDialog() {
        // Full-screen and non-cancelable: it closes only through its cancel or confirm button.
        val dialog = android.app.Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_navigation_confirm, null)
        dialog.setContentView(dialogView)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        }
        // 强制弹窗，不允许点击外部关闭
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        
        // 设置路线信息
        val distance = appState.allDistance.value ?: "--"
        val time = appState.useTime.value ?: "--"
        val tvRouteInfo = dialogView.findViewById<TextView>(R.id.tvRouteInfo)
        tvRouteInfo.text = "全程 $distance，预计 $time"
        
        // 设置分段数量
        val segmentCount = naviService?.navigationSegments?.size ?: 1
        val tvSegmentCount = dialogView.findViewById<TextView>(R.id.tvSegmentCount)
        tvSegmentCount.text = "${segmentCount}段"
        
        // 设置一致性结果
        val result = routeComparisonResult
        // Without a comparison result the consistency views keep their layout defaults.
        if (result != null) {
            val ivConsistencyIcon = dialogView.findViewById<ImageView>(R.id.ivConsistencyIcon)
            val tvConsistencyText = dialogView.findViewById<TextView>(R.id.tvConsistencyText)
            
            if (result.isConsistent) {
                ivConsistencyIcon.setImageResource(R.drawable.ic_check_circle_green)
                tvConsistencyText.text = "相同"
                tvConsistencyText.setTextColor(Color.parseColor("#4CAF50"))
                tvConsistencyText.setBackgroundResource(R.drawable.bg_tag_green)
            } else {
                ivConsistencyIcon.setImageResource(R.drawable.ic_warning_orange)
                tvConsistencyText.text = "不同"
                tvConsistencyText.setTextColor(Color.parseColor("#F44336"))
                tvConsistencyText.setBackgroundResource(R.drawable.bg_tag_red)
                
                // 多段路线时，显示不一致的分段
                if (segmentComparisonResults.size > 1) {
                    val inconsistentSegments = segmentComparisonResults
                        .mapIndexedNotNull { index, r -> if (!r.isConsistent) index + 1 else null }
                    if (inconsistentSegments.isNotEmpty()) {
                        val layoutInconsistentSegments = dialogView.findViewById<LinearLayout>(R.id.layoutInconsistentSegments)
                        val tvInconsistentSegments = dialogView.findViewById<TextView>(R.id.tvInconsistentSegments)
                        layoutInconsistentSegments.visibility = View.VISIBLE
                        tvInconsistentSegments.text = "第${inconsistentSegments.joinToString("、")}段"
                    }
                }
            }
        }
        
        // 路线颜色提示（绿蓝对比，使用HTML格式）
        val tvRouteColorTip = dialogView.findViewById<TextView>(R.id.tvRouteColorTip)
        val tipText = "如果导航路线<font color=\"#4CAF50\"><b>「绿色」</b></font>和我们规划的路线<font color=\"#2196F3\"><b>「蓝色」</b></font>不一致，务必以<font color=\"#2196F3\"><b>「蓝色」</b></font>线为准！"
        // The overload of Html.fromHtml that takes a flags argument exists from API level 24.
        tvRouteColorTip.text = android.text.Html.fromHtml(tipText, android.text.Html.FROM_HTML_MODE_COMPACT)
        
        // 取消按钮
        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        
        // 确认开始导航按钮
        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            // executeNavigation reads pendingNaviMode, not a value from this dialog.
            executeNavigation()
        }
        
        dialog.show()
    }
    
    /**
     * 执行导航（内部方法）
     */
    private fun executeNavigation() {
        // The simulator and realtime modes open NavigationActivity with an is_simulator extra and
        // mark navigating right after startActivity. The app mode hands off to openAmapNavigation,
        // which marks navigating only when an app resolves the intent.
        when (pendingNaviMode) {
            NavigationMode.SIMULATOR -> {
                android.util.Log.d("MapMainFragment", "🚗 开始模拟导航")
                // 启动模拟导航
                val intent = Intent(requireContext(), NavigationActivity::class.java)
                intent.putExtra("is_simulator", true)
                startActivity(intent)
                appState.setNavigating(true)
            }
            NavigationMode.REALTIME -> {
                android.util.Log.d("MapMainFragment", "🚗 开始实时导航")
                // 启动实时导航
                val intent = Intent(requireContext(), NavigationActivity::class.java)
                intent.putExtra("is_simulator", false)  // 实时导航
                startActivity(intent)
                appState.setNavigating(true)
            }
            NavigationMode.AMAP_APP -> {
                openAmapNavigation()
            }
        }
    }
    
    /**
     * 唤起高德地图APP导航
     * 使用预计算结果中第一段的途经点
     */
    private fun openAmapNavigation() {
        val startPoint = appState.startPoint.value
        val endPoint = appState.endPoint.value
        
        if (startPoint == null || endPoint == null) {
            showMessage("请先设置起点和终点")
            return
        }
        
        try {
            // 从预算路结果获取分段信息
            val segments = naviService?.navigationSegments
            // Only the first segment's waypoints are sent. The multi-segment case is intercepted
            // earlier by showWaypointLimitDialog, so here there is normally one segment.
            val firstSegmentWaypoints = segments?.firstOrNull()?.waypoints ?: emptyList()
            
            Log.d("MapMainFragment", "═══════════════════════════════════════")
            Log.d("MapMainFragment", "📍 启动高德APP导航")
            Log.d("MapMainFragment", "  途经点数量: ${firstSegmentWaypoints.size}")
            Log.d("MapMainFragment", "═══════════════════════════════════════")
            
            val uriBuilder = StringBuilder()
            uriBuilder.append("amapuri://route/plan/?")
            // Names are passed through Uri.encode; coordinates are appended as plain
            // Double.toString values.
            uriBuilder.append("sourceApplication=${Uri.encode("躲猫猫导航")}")
            
            // 起点
            uriBuilder.append("&slat=${startPoint.latitude}&slon=${startPoint.longitude}")
            uriBuilder.append("&sname=${Uri.encode(startPoint.name)}")
            
            // 终点
            uriBuilder.append("&dlat=${endPoint.latitude}&dlon=${endPoint.longitude}")
            uriBuilder.append("&dname=${Uri.encode(endPoint.name)}")
            
            // 出行方式（0=驾车）
            uriBuilder.append("&dev=0&t=0")
            
            // 添加第一段的途经点（最多16个）
            if (firstSegmentWaypoints.isNotEmpty()) {
                val maxWaypoints = 16
                // At most 16 waypoints are sent. For example, 20 waypoints send the first 16 with
                // vian=16, and the rest are dropped.
                val waypointsToSend = firstSegmentWaypoints.take(maxWaypoints)
                val waypointCount = waypointsToSend.size
                
                // 构建途经点参数（经度、纬度、名称用|分隔）
                val vialons = waypointsToSend.joinToString("|") { it.longitude.toString() }
                val vialats = waypointsToSend.joinToString("|") { it.latitude.toString() }
                val vianames = (1..waypointCount).joinToString("|") { "途径点$it" }
                
                uriBuilder.append("&vian=$waypointCount")
                uriBuilder.append("&vialons=$vialons")
                uriBuilder.append("&vialats=$vialats")
                uriBuilder.append("&vianames=${Uri.encode(vianames)}")
                
                Log.d("MapMainFragment", "📍 途经点数量: $waypointCount")
                Log.d("MapMainFragment", "📍 途经点经度: $vialons")
                Log.d("MapMainFragment", "📍 途经点纬度: $vialats")
            }
            
            val uri = Uri.parse(uriBuilder.toString())
            Log.d("MapMainFragment", "🗺️ 高德APP导航URL: $uriBuilder")
            
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to that package means resolveActivity returns null when the
            // package is not installed. That leads to the install message instead of a chooser.
            intent.setPackage("com.autonavi.minimap")
            
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(intent)
                Log.d("MapMainFragment", "✅ 成功打开高德APP")
                appState.setNavigating(true)
            } else {
                showMessage("未检测到高德地图APP，请先安装高德地图")
            }
        } catch (e: Exception) {
            // Any exception while building or launching is reported in a toast, and the navigating
            // state is left unchanged.
            Log.e("MapMainFragment", "❌ 打开高德APP失败: ${e.message}")
            showMessage("打开高德地图失败：${e.message}")
        }
    }

    /**
     * 停止导航
     */
    private fun stopNavigation() {
        // 停止导航服务
        naviService?.stopNavigation()
        
        appState.setNavigating(false)
        showMessage("导航已停止")
    }

    /**
     * 更新导航按钮状态：开始导航 <-> 停止导航
     */
    private fun updateNavigationButton(isNavigating: Boolean) {
        // Driven only by the isNavigating observer, so the button always follows AppState rather
        // than local clicks.
        if (isNavigating) {
            // 导航中：显示"停止导航"
            binding.tvNaviText.text = "停止导航"
            binding.ivNaviIcon.setImageResource(R.drawable.ic_stop)
            // 停止导航按钮使用红色背景
            binding.btnStartNavi.setBackgroundResource(R.drawable.bg_btn_danger)
        } else {
            // 未导航：显示"开始导航"
            binding.tvNaviText.text = "开始导航"
            binding.ivNaviIcon.setImageResource(R.drawable.ic_navigation)
            // 开始导航按钮使用蓝色背景
            binding.btnStartNavi.setBackgroundResource(R.drawable.bg_btn_primary)
        }
    }

    /**
     * 定位到当前位置
     */
    private fun locateToCurrentPosition() {
        // Does nothing before the first location fix, when myLocation is still null.
        val location = aMap.myLocation
        if (location != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        }
    }
    
    /**
     * 刷新用户位置显示（供外部调用）
     */
    fun refreshMyLocation() {
        // Public and callable before onViewCreated, hence the initialization check. Turning the
        // layer off and on again refreshes the location display.
        if (::aMap.isInitialized) {
            // 强制刷新用户位置图层
            aMap.isMyLocationEnabled = false
            aMap.isMyLocationEnabled = true
        }
    }

    /**
     * 显示新探头弹窗
     */
    private fun showNewlyAddedDialog() {
        // A null list returns without marking anything. An empty list is marked as shown so that
        // the flag is consumed.
        val showPoints = appState.showPoints.value ?: return
        if (showPoints.isEmpty()) {
            appState.markNewlyAddedShown()
            return
        }

        // 创建全屏无背景遮罩弹窗
        val dialog = android.app.Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f)  // 无背景遮罩
        }

        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_newly_added, null)
        dialog.setContentView(dialogView)

        // 点击任意处关闭
        dialogView.setOnClickListener {
            dialog.dismiss()
            appState.markNewlyAddedShown()
        }

        // 填充列表
        val listContainer = dialogView.findViewById<LinearLayout>(R.id.listContainer)
        // One row per point, using the same type-to-drawable mapping as getOrCreateIcon but
        // unscaled.
        showPoints.forEach { point ->
            val itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_newly_added_camera, listContainer, false)
            
            itemView.findViewById<TextView>(R.id.tvCameraName).text = point.name
            itemView.findViewById<TextView>(R.id.tvCameraTime).text = point.displayTime
            
            // 设置图标
            val iconView = itemView.findViewById<ImageView>(R.id.ivCameraIcon)
            val iconRes = when (point.cameraType) {
                CameraType.SIX_RING_IN -> R.drawable.location_red
                CameraType.SIX_RING_OUT -> R.drawable.location_blue
                CameraType.TWO_RING_IN -> R.drawable.location_purple
                CameraType.DISCARD -> R.drawable.location_yellow
            }
            iconView.setImageResource(iconRes)

            listContainer.addView(itemView)
        }

        // 关闭按钮
        dialogView.findViewById<View>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
            appState.markNewlyAddedShown()
        }

        dialog.show()
    }
    
    /**
     * 显示多段路线/高德APP限制弹窗（复用已有的dialog_waypoint_limit）
     */
    private fun showWaypointLimitDialog(segmentCount: Int) {
        // Offers only the simulator and realtime modes. Picking one re-enters
        // startNavigationWithMode; with the route unchanged, that call hits the cache and goes
        // straight to the confirm dialog.
        val dialog = android.app.Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_waypoint_limit, null)
        
        dialog.setContentView(view)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        
        // 设置分段数量
        view.findViewById<TextView>(R.id.tvSegmentCount)?.text = segmentCount.toString()
        
        // 模拟导航
        view.findViewById<View>(R.id.btnSimulatorNavi)?.setOnClickListener {
            dialog.dismiss()
            startNavigationWithMode(NavigationMode.SIMULATOR)
        }
        
        // 实时导航
        view.findViewById<View>(R.id.btnRealtimeNavi)?.setOnClickListener {
            dialog.dismiss()
            startNavigationWithMode(NavigationMode.REALTIME)
        }
        
        // 取消按钮
        view.findViewById<View>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }

    private fun showMessage(message: String) {
        // Uses requireContext, so it must only be called while the fragment is attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    // =========================================================================
    // 生命周期
    // =========================================================================

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Destroys the map and stops navigation along with the view. With _binding null, any
        // precalculation callback that arrives later returns at its _binding check.
        mapView.onDestroy()
        // 停止导航服务
        naviService?.stopNavigation()
        _binding = null
    }
}
