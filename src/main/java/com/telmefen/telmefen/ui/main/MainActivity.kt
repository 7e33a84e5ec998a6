/*
 * MainActivity hosts three pages (the map, route planning and the mine page) in one container and
 * switches between them by hiding and showing fragments rather than replacing them, so each page
 * keeps its views and state. onCreate runs in a fixed order: it forces light mode, sets the window
 * to draw under the system bars, inflates the layout, gets AppState, asks for location permission,
 * then creates or restores the fragments before wiring their callbacks. After that it starts
 * background coroutines on lifecycleScope that load camera data, refresh the user, check for
 * updates and check review mode. currentPage is shared by showPage, the restore path and
 * onBackPressed.
 */
package com.telmefen.telmefen.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.telmefen.telmefen.R
import com.telmefen.telmefen.databinding.ActivityMainBinding
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.service.AppUpdateManager
import com.telmefen.telmefen.service.CloudAPIService
import com.telmefen.telmefen.ui.map.MapMainFragment
import com.telmefen.telmefen.ui.mine.MineFragment
import com.telmefen.telmefen.ui.route.RoutePlanFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主Activity
 * 管理Fragment切换
 *
 * 各个功能域的页面是 Fragment 类型（MapMainFragment, RoutePlanFragment, MineFragment）
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Used again in onRequestPermissionsResult to recognise the answer to this activity's
         * location request.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1001
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var appState: AppState

    // 当前页面位置：0=MapMainFragment, 1=RoutePlanFragment, 2=MineFragment
    private var currentPage: Int = 0

    // 三个 Fragment 实例
    private lateinit var mapFragment: MapMainFragment
    private lateinit var routePlanFragment: RoutePlanFragment
    private lateinit var mineFragment: MineFragment

    private lateinit var appUpdateManager: AppUpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // 强制使用浅色模式，防止系统深色模式影响 UI
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The night mode call above comes before this line so the light theme is already in place
        // when AppCompat sets up the activity.
        super.onCreate(savedInstanceState)

        // 设置沉浸式状态栏（状态栏透明，内容可以覆盖到状态栏下面）
        setupImmersiveStatusBar()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This must be set before the loaders below run, since each of them reads appState.
        appState = AppState.getInstance(this)

        // 请求位置权限
        requestLocationPermission()

        // 初始化Fragment
        if (savedInstanceState == null) {
            // 首次创建
            mapFragment = MapMainFragment()
            // All three fragments are added at once and two are hidden, so showPage only toggles
            // visibility; the tags map, route and mine are what the restore branch looks up later.
            routePlanFragment = RoutePlanFragment()
            mineFragment = MineFragment()

            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragmentContainer, mapFragment, "map")
                add(R.id.fragmentContainer, routePlanFragment, "route")
                add(R.id.fragmentContainer, mineFragment, "mine")
                hide(routePlanFragment)
                hide(mineFragment)
                commit()
            }
        } else {
            // 恢复状态
            mapFragment = supportFragmentManager.findFragmentByTag("map") as? MapMainFragment
                ?: MapMainFragment()
            // On recreation the fragment manager has already re-added the fragments, so they are
            // found by the same tags used when they were added.
            routePlanFragment = supportFragmentManager.findFragmentByTag("route") as? RoutePlanFragment
                ?: RoutePlanFragment()
            mineFragment = supportFragmentManager.findFragmentByTag("mine") as? MineFragment
                ?: MineFragment()
            // The fragment manager restores which page is shown; currentPage follows it.
            currentPage = listOf(mapFragment, routePlanFragment, mineFragment).indexOfFirst { !it.isHidden }.coerceAtLeast(0)
        }

        // 设置Fragment回调
        setupFragmentCallbacks()

        // 加载摄像头数据
        loadCameraData()

        // 刷新用户信息
        refreshUserInfoIfLoggedIn()

        // 检查应用更新
        checkForUpdate()

        // 检查审核模式
        checkReviewMode()
    }

    /**
     * 请求位置权限
     */
    private fun requestLocationPermission() {
        // Only permissions not yet granted are collected, so no system dialog appears when both
        // are already held.
        val permissionsToRequest = mutableListOf<String>()

        // 检查精确位置权限
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // 检查模糊位置权限
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (permissionsToRequest.isNotEmpty()) {
            // The answer arrives asynchronously in onRequestPermissionsResult; onCreate goes on
            // without waiting for it.
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers with other request codes are left to the super call.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Either grant is enough: approximate location still shows the user's position.
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                // 权限已授予，刷新位置
                mapFragment.refreshMyLocation()
            } else {
                // grantResults can be empty if the request was interrupted; any() on an empty
                // array is false, so this message also appears then.
                Toast.makeText(this, "需要定位权限才能显示您的位置", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The map fragment's first callback opens page 2 (mine) and its second opens page 1 (route);
     * both other pages return to page 0.
     */
    private fun setupFragmentCallbacks() {
        // MapMainFragment 回调
        mapFragment.setCallbacks(
            { showPage(2) },
            { showPage(1) }
        )

        // RoutePlanFragment 返回回调
        routePlanFragment.setOnBackCallback { showPage(0) }

        // MineFragment 返回回调
        mineFragment.setOnBackCallback { showPage(0) }
    }

    /**
     * 显示指定页面
     */
    fun showPage(index: Int) {
        // Asking for the page already shown returns before any transaction, so no animation plays.
        if (currentPage == index) return

        val transaction = supportFragmentManager.beginTransaction()

        // The transaction is never added to the back stack, so only the first two animations take
        // effect; going back to the map also slides in from the right.
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )

        // 隐藏当前页面
        when (currentPage) {
            // For example, going from 0 to 2 hides mapFragment here and shows mineFragment below,
            // in one commit.
            0 -> transaction.hide(mapFragment)
            1 -> transaction.hide(routePlanFragment)
            2 -> transaction.hide(mineFragment)
        }

        // 显示目标页面
        when (index) {
            0 -> transaction.show(mapFragment)
            1 -> transaction.show(routePlanFragment)
            2 -> transaction.show(mineFragment)
        }

        transaction.commit()
        // commit runs later, but currentPage is updated at once, so a second call made before the
        // commit runs builds on the new page.
        currentPage = index
    }

    private fun loadCameraData() {
        // Failures are only printed; the app keeps running without camera data.
        lifecycleScope.launch {
            try {
                appState.loadCameraData()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun refreshUserInfoIfLoggedIn() {
        // A null value counts as logged out, so nothing is refreshed.
        if (appState.isLoggedIn.value == true) {
            // 对于验证码登录用户，先校验 token 有效性
            if (appState.isLoginByCode()) {
                lifecycleScope.launch {
                    try {
                        // User info is refreshed only when the token is valid; an invalid token
                        // shows the dialog instead of refreshing.
                        val isValid = appState.validateLoginToken()
                        if (!isValid) {
                            // token 无效，弹窗提示
                            withContext(Dispatchers.Main) {
                                // lifecycleScope already runs on the main dispatcher, so this
                                // keeps the dialog on the UI thread.
                                showKickedOutDialog()
                            }
                        } else {
                            appState.refreshUserInfo()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // 其他登录方式，直接刷新
                lifecycleScope.launch {
                    try {
                        appState.refreshUserInfo()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 显示被踢出的弹窗
     */
    private fun showKickedOutDialog() {
        // The dialog cannot be dismissed by tapping outside; its button only closes it and does
        // not change the login state here.
        AlertDialog.Builder(this)
            .setTitle("登录失效")
            .setMessage("您的账号已在其他设备登录，请重新登录")
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ -> }
            .show()
    }

    private fun checkForUpdate() {
        // Kept in a field so onDestroy can call cleanup on the same instance.
        appUpdateManager = AppUpdateManager(this)
        appUpdateManager.checkUpdate(lifecycleScope)
    }

    /**
     * 检查审核模式
     */
    private fun checkReviewMode() {
        lifecycleScope.launch {
            try {
                val apiService = CloudAPIService.getInstance()
                val mode = apiService.checkReviewMode()

                // mode=1 表示审核模式
                val isReviewMode = (mode == 1)
                // Only mode 1 enables review mode; any other value sets normal mode. If the call
                // throws, setReviewMode is not called and the earlier value stays.
                appState.setReviewMode(isReviewMode)

                if (isReviewMode) {
                    Log.d("MainActivity", "进入审核模式")
                } else {
                    Log.d("MainActivity", "正常模式")
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "审核模式检查失败: ${e.message}")
            }
        }
    }

    /**
     * On the route or mine page, back returns to the map instead of closing the activity; only on
     * the map does the default behaviour run.
     */
    @Deprecated("Use onBackPressedDispatcher instead")
    override fun onBackPressed() {
        // 如果当前不在地图页面，返回到地图页面
        if (currentPage != 0) {
            showPage(0)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check covers an onDestroy that runs before checkForUpdate has assigned the manager.
        if (::appUpdateManager.isInitialized) {
            appUpdateManager.cleanup()
        }
    }

    /**
     * 设置沉浸式状态栏
     * 状态栏完全透明，内容延伸到状态栏下面
     */
    private fun setupImmersiveStatusBar() {
        // 让内容可以延伸到系统栏（状态栏和导航栏）下面
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置状态栏透明
        window.statusBarColor = Color.TRANSPARENT

        // 设置导航栏透明（可选）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the navigation bar is fully transparent; older versions get the fixed
            // color below instead.
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            window.navigationBarColor = Color.parseColor("#80000000")
        }

        // 设置状态栏图标为深色
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Dark icons are chosen because the status bar is transparent over the light UI that
        // onCreate forces.
        windowInsetsController.isAppearanceLightStatusBars = true

        // 设置导航栏图标为深色
        windowInsetsController.isAppearanceLightNavigationBars = true
    }
}
