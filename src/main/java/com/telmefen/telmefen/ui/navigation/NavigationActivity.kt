/*
 * Runs navigation, simulated or real, on an AMapNaviView, and registers itself as the
 * AMapNaviService delegate so that segment, status, finish and error callbacks reach this screen.
 * onCreate forwards the saved state to the navigation view, adds a status text and a settings
 * button over it, and inflates the settings panel. It starts navigation from the route held in
 * AppState only on a fresh start. The delegate callbacks post their UI work with runOnUiThread,
 * and the navigationEnded flag guards endNavigation, so arrival, an error, back and onDestroy stop
 * the service and clear the navigating flag only once.
 */
package com.telmefen.telmefen.ui.navigation

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviView
import com.telmefen.telmefen.R
import com.telmefen.telmefen.databinding.ActivityNavigationBinding
import com.telmefen.telmefen.databinding.LayoutNavigationSettingsBinding
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.model.NaviStatusInfo
import com.telmefen.telmefen.service.AMapNaviService
import com.telmefen.telmefen.service.AMapNaviServiceDelegate

/**
 * 导航页面（模拟导航 / 实时导航）
 * 作为 AMapNaviService 的委托，按分段导航到终点；设置面板切换日夜模式、视角和模拟速度
 */
class NavigationActivity : AppCompatActivity(), AMapNaviServiceDelegate {

    companion object {
        private const val TAG = "NavigationActivity"
        /**
         * A missing extra reads as false, which starts real-time navigation.
         */
        const val EXTRA_IS_SIMULATOR = "is_simulator"

        // 模拟导航速度（km/h）
        private const val SPEED_SLOW = 30
        /**
         * The four speeds label the speed buttons and are compared with the navigator's current
         * speed to mark one; any other speed leaves none of them marked.
         */
        private const val SPEED_NORMAL = 60
        private const val SPEED_FAST = 100
        private const val SPEED_VERY_FAST = 150
    }

    private lateinit var binding: ActivityNavigationBinding
    /**
     * Inflated into settingsContainer by setupSettingsPanel, which must run before setupEdgeToEdge
     * reads its padding.
     */
    private lateinit var settingsBinding: LayoutNavigationSettingsBinding

    private lateinit var naviService: AMapNaviService
    private lateinit var appState: AppState

    /** 导航状态文字（当前道路、剩余距离和时间） */
    private lateinit var tvNaviStatus: TextView
    /** 打开设置面板的按钮 */
    private lateinit var btnSettings: TextView

    /**
     * Read in onCreate before setupSettingsPanel, which uses it to show or hide the speed section.
     */
    private var isSimulator = false

    /**
     * Set once navigation has been stopped, so the end of the route, an error and leaving the
     * screen stop it only once.
     */
    private var navigationEnded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNavigationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        isSimulator = intent.getBooleanExtra(EXTRA_IS_SIMULATOR, false)
        appState = AppState.getInstance(this)
        naviService = AMapNaviService.getInstance(this)

        // The navigation view must get onCreate with the saved state before it is used. The
        // lifecycle overrides below forward the other callbacks to it.
        binding.naviView.onCreate(savedInstanceState)

        setupImmersiveStatusBar()
        setupOverlayViews()
        setupSettingsPanel()
        // Must come after setupOverlayViews and setupSettingsPanel, because it captures the
        // padding and margin of views those create.
        setupEdgeToEdge()

        // Registered only after the overlay views exist, since the callbacks write to
        // tvNaviStatus.
        naviService.delegate = this

        // A recreated screen (e.g. after rotation) keeps the navigation already running.
        if (savedInstanceState == null) {
            startNavigation()
        }
    }

    private fun setupImmersiveStatusBar() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
    }

    /**
     * 状态文字和设置按钮放在导航视图之上、设置面板之下
     */
    private fun setupOverlayViews() {
        // Used to turn dp into pixels: 12 dp at density 2.0 gives 24 px.
        val density = resources.displayMetrics.density

        tvNaviStatus = TextView(this).apply {
            setBackgroundColor(Color.parseColor("#CC1E2330"))
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val padding = (12 * density).toInt()
            setPadding(padding, padding, padding, padding)
            text = "正在规划路线..."
        }
        // Index 1 puts the status text just after the root's first child in drawing order, so it
        // draws over that child and under the children that follow.
        binding.root.addView(
            tvNaviStatus,
            1,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
        )

        // A 48 dp square; at density 3.0 it is 144 px.
        val fabSize = (48 * density).toInt()
        btnSettings = TextView(this).apply {
            setBackgroundResource(R.drawable.bg_settings_fab)
            text = "设置"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            contentDescription = "导航设置"
            setOnClickListener { showSettings() }
        }
        // Index 2 places the button just above the status text and below the remaining original
        // children.
        binding.root.addView(
            btnSettings,
            2,
            FrameLayout.LayoutParams(fabSize, fabSize, Gravity.BOTTOM or Gravity.END).apply {
                marginEnd = (16 * density).toInt()
                bottomMargin = (24 * density).toInt()
            }
        )
    }

    private fun setupEdgeToEdge() {
        // Captured once, outside the listener, because insets can be dispatched many times.
        val originalStatusTopPadding = tvNaviStatus.paddingTop
        // The cast relies on the FrameLayout params given to the button in setupOverlayViews.
        val originalFabBottomMargin = (btnSettings.layoutParams as FrameLayout.LayoutParams).bottomMargin
        val originalPanelBottomPadding = settingsBinding.settingsOverlay.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // With 12 dp padding at density 2.0 (24 px) and a 30 px status bar, the top padding
            // becomes 54 px on every dispatch.
            tvNaviStatus.updatePadding(top = originalStatusTopPadding + insets.top)
            btnSettings.updateLayoutParams<FrameLayout.LayoutParams> {
                bottomMargin = originalFabBottomMargin + insets.bottom
            }
            // Keeps the panel's content above the navigation bar.
            settingsBinding.settingsOverlay.updatePadding(bottom = originalPanelBottomPadding + insets.bottom)

            windowInsets
        }
    }

    // ==================== 导航 ====================

    /**
     * 用路线规划结果（起点、终点、已选择的途经点、导航步骤）开始导航
     */
    private fun startNavigation() {
        // The route comes from AppState, not from intent extras.
        val startPoint = appState.startPoint.value
        val endPoint = appState.endPoint.value
        if (startPoint == null || endPoint == null) {
            Toast.makeText(this, "起点或终点信息缺失", Toast.LENGTH_SHORT).show()
            // Also clears the navigating flag, even though navigation never started.
            closeNavigation()
            return
        }

        // Empty waypoint rows (no place picked yet) are left out, as in the map's pre-calculation.
        val waypoints = appState.waypoints.value?.filter { it.name.isNotEmpty() } ?: emptyList()
        // A missing step list is passed on as empty rather than null.
        val navigationSteps = appState.navigationSteps.value ?: emptyList()

        Log.d(TAG, "开始导航, isSimulator=$isSimulator, 途经点=${waypoints.size}, 步骤=${navigationSteps.size}")

        if (isSimulator) {
            naviService.startSimulatorNavigation(startPoint, endPoint, waypoints, navigationSteps)
        } else {
            naviService.startRealtimeNavigation(startPoint, endPoint, waypoints, navigationSteps)
        }
    }

    /**
     * 停止导航并恢复地图页的"开始导航"状态
     */
    private fun endNavigation() {
        // The second and later calls return here, whichever path reaches it.
        if (navigationEnded) return
        navigationEnded = true

        naviService.stopNavigation()
        // The stop call comes first, then AppState is told navigation is over.
        appState.setNavigating(false)
    }

    private fun closeNavigation() {
        endNavigation()
        // endNavigation runs before finish, so onDestroy later finds navigationEnded already set.
        finish()
    }

    // ==================== AMapNaviServiceDelegate ====================

    override fun onWillStartSegment(index: Int, total: Int) {
        // Service callbacks may arrive off the main thread, so toasts and view updates are posted
        // to it.
        runOnUiThread {
            Log.d(TAG, "开始第 ${index + 1}/$total 段导航")
            Toast.makeText(this, "开始第${index + 1}/${total}段导航", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onUpdateNaviInfo(info: NaviStatusInfo) {
        runOnUiThread {
            // With a next road name and 300 m left in the segment, the first line announces that
            // road after 300 m; otherwise it shows the current road name.
            val roadText = if (info.nextRoadName.isNotEmpty()) {
                "${info.segmentRemainDistance}米后进入${info.nextRoadName}"
            } else {
                info.currentRoadName
            }
            tvNaviStatus.text = "$roadText\n" +
                "剩余${info.getRemainDistanceText()} · ${info.getRemainTimeText()}" +
                "（第${info.currentSegment + 1}/${info.totalSegments}段）"
        }
    }

    override fun onFinishNavigation() {
        runOnUiThread {
            Log.d(TAG, "导航完成")
            Toast.makeText(this, "已到达目的地，导航结束", Toast.LENGTH_SHORT).show()
            // A later onDestroy sees navigationEnded and does not stop the service again.
            closeNavigation()
        }
    }

    override fun onFailWithError(error: Exception) {
        runOnUiThread {
            Log.e(TAG, "导航失败: ${error.message}")
            Toast.makeText(this, "导航失败：${error.message}", Toast.LENGTH_SHORT).show()
            // Closes the screen and stops the service on any error the service reports.
            closeNavigation()
        }
    }

    // ==================== 设置面板 ====================

    private fun setupSettingsPanel() {
        // attachToParent true adds the panel into settingsContainer, so no separate addView is
        // needed.
        settingsBinding = LayoutNavigationSettingsBinding.inflate(
            layoutInflater,
            binding.settingsContainer,
            true
        )

        // 点击面板外的遮罩关闭面板
        settingsBinding.settingsOverlay.setOnClickListener {
            // Hides the whole panel, including its overlay background.
            hideSettings()
        }

        // 日夜模式
        settingsBinding.btnDayAuto.setOnClickListener { setDayNightMode(auto = true, night = false) }
        // Manual day mode turns auto off and forces night off.
        settingsBinding.btnDayMode.setOnClickListener { setDayNightMode(auto = false, night = false) }
        // Manual night mode turns auto off and forces night on.
        settingsBinding.btnNightMode.setOnClickListener { setDayNightMode(auto = false, night = true) }

        // 视角
        settingsBinding.btnCarUp.setOnClickListener { setNaviMode(AMapNaviView.CAR_UP_MODE) }
        // The mode value is read back from the view in updateSettingsSelection to mark the button.
        settingsBinding.btnNorthUp.setOnClickListener { setNaviMode(AMapNaviView.NORTH_UP_MODE) }

        // 模拟速度只在模拟导航中可调
        settingsBinding.simulatorSpeedSection.visibility = if (isSimulator) View.VISIBLE else View.GONE
        // The labels are built from the same constants the buttons send, so the text and the speed
        // cannot drift apart.
        settingsBinding.tvSpeedSlowValue.text = "${SPEED_SLOW}km/h"
        settingsBinding.tvSpeedNormalValue.text = "${SPEED_NORMAL}km/h"
        settingsBinding.tvSpeedFastValue.text = "${SPEED_FAST}km/h"
        settingsBinding.tvSpeedVeryFastValue.text = "${SPEED_VERY_FAST}km/h"
        settingsBinding.btnSpeedSlow.setOnClickListener { setEmulatorSpeed(SPEED_SLOW) }
        settingsBinding.btnSpeedNormal.setOnClickListener { setEmulatorSpeed(SPEED_NORMAL) }
        settingsBinding.btnSpeedFast.setOnClickListener { setEmulatorSpeed(SPEED_FAST) }
        settingsBinding.btnSpeedVeryFast.setOnClickListener { setEmulatorSpeed(SPEED_VERY_FAST) }
    }

    private fun showSettings() {
        // Marks are refreshed from the view and navigator before the panel appears, since settings
        // may have changed elsewhere.
        updateSettingsSelection()
        settingsBinding.settingsOverlay.visibility = View.VISIBLE
    }

    private fun hideSettings() {
        settingsBinding.settingsOverlay.visibility = View.GONE
    }

    private fun setDayNightMode(auto: Boolean, night: Boolean) {
        // The options object is read, changed, and then assigned back, which is what applies the
        // change to the view.
        val options = binding.naviView.viewOptions
        options.setAutoNaviViewNightMode(auto)
        // In auto mode the stored night flag is left as it was, and the view decides day or night
        // itself.
        if (!auto) {
            options.setNaviNight(night)
        }
        binding.naviView.viewOptions = options
        Log.d(TAG, "日夜模式: auto=$auto, night=$night")
        updateSettingsSelection()
    }

    private fun setNaviMode(mode: Int) {
        binding.naviView.naviMode = mode
        Log.d(TAG, "视角模式: $mode")
        updateSettingsSelection()
    }

    private fun setEmulatorSpeed(speed: Int) {
        AMapNavi.getInstance(this).setEmulatorNaviSpeed(speed)
        Log.d(TAG, "模拟速度: ${speed}km/h")
        updateSettingsSelection()
    }

    /**
     * 按导航视图和导航器的当前设置标出选中的选项
     */
    private fun updateSettingsSelection() {
        val options = binding.naviView.viewOptions
        // In auto mode only the auto button is marked, whatever isNight holds.
        val isAuto = options.isAutoNaviViewNightMode
        val isNight = options.isNaviNight
        markSettingsButton(settingsBinding.btnDayAuto, isAuto)
        markSettingsButton(settingsBinding.btnDayMode, !isAuto && !isNight)
        markSettingsButton(settingsBinding.btnNightMode, !isAuto && isNight)

        val naviMode = binding.naviView.naviMode
        markSettingsButton(settingsBinding.btnCarUp, naviMode == AMapNaviView.CAR_UP_MODE)
        markSettingsButton(settingsBinding.btnNorthUp, naviMode == AMapNaviView.NORTH_UP_MODE)

        if (isSimulator) {
            // Read back from the navigator, so the marked button shows the speed actually set.
            val speed = AMapNavi.getInstance(this).emulatorNaviSpeed
            markSpeedButton(settingsBinding.btnSpeedSlow, speed == SPEED_SLOW)
            markSpeedButton(settingsBinding.btnSpeedNormal, speed == SPEED_NORMAL)
            markSpeedButton(settingsBinding.btnSpeedFast, speed == SPEED_FAST)
            markSpeedButton(settingsBinding.btnSpeedVeryFast, speed == SPEED_VERY_FAST)
        }
    }

    private fun markSettingsButton(button: View, selected: Boolean) {
        // isSelected is kept in step with the background, so a selector or a test can read the
        // state.
        button.isSelected = selected
        button.setBackgroundResource(
            if (selected) R.drawable.bg_settings_button_selected else R.drawable.bg_settings_button_unselected
        )
    }

    private fun markSpeedButton(button: View, selected: Boolean) {
        // Same as markSettingsButton, but with the speed-button backgrounds.
        button.isSelected = selected
        button.setBackgroundResource(
            if (selected) R.drawable.bg_speed_button_selected else R.drawable.bg_speed_button_unselected
        )
    }

    // ==================== 返回与生命周期 ====================

    @Deprecated("Use onBackPressedDispatcher instead")
    override fun onBackPressed() {
        // 先关闭设置面板；否则离开页面并停止导航
        if (settingsBinding.settingsOverlay.visibility == View.VISIBLE) {
            // Back closes an open panel first; the next press leaves the screen.
            hideSettings()
        } else {
            // Stops navigation before finishing.
            closeNavigation()
        }
    }

    override fun onResume() {
        super.onResume()
        // The navigation view needs each lifecycle callback forwarded to it, after the activity's
        // own.
        binding.naviView.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Forwarded after super, matching onResume.
        binding.naviView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the view's state into the bundle that onCreate later passes to naviView.onCreate.
        binding.naviView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving by any other way (e.g. the system finishing the screen) also stops navigation.
        if (isFinishing) {
            // Only a screen that is really finishing stops navigation; a recreated one keeps it
            // running.
            endNavigation()
        }
        // Cleared only while it still points here, so another instance that has since registered
        // itself keeps its registration.
        if (naviService.delegate === this) {
            naviService.delegate = null
        }
        // Forwarded last, after navigation has been stopped and the delegate released.
        binding.naviView.onDestroy()
    }
}
