/*
 * Lets the user pick a start point, an end point, up to two waypoints, a held licence and a route
 * preference, then requests a route plan and shows its result. Every selection is written into the
 * shared AppState, and the fragment only redraws the screen through its LiveData observers. The
 * location picker is a separate activity, so currentPickingType and currentWaypointIndex record
 * which slot its result fills, and they survive recreation through the saved-instance bundle.
 * Planning checks locally for start, end and login, then in a coroutine checks the token and VIP
 * status, calls CloudAPIService, stores the parsed result in AppState and opens a result dialog.
 */
package com.telmefen.telmefen.ui.route

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.telmefen.telmefen.R
import com.telmefen.telmefen.databinding.FragmentRoutePlanBinding
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.model.LocationPoint
import com.telmefen.telmefen.service.CloudAPIService
import com.telmefen.telmefen.ui.location.LocationPickerActivity
import com.google.gson.Gson
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 路线规划 Fragment
 */
class RoutePlanFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView and is null outside that
     * span, so the fragment does not keep a destroyed view hierarchy alive.
     */
    private var _binding: FragmentRoutePlanBinding? = null
    /**
     * Throws if read while _binding is null, so use it only during the view's lifetime; coroutine
     * code that can outlive the view reads _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated before any listener or observer is installed; reading it earlier
     * throws because it is still uninitialised.
     */
    private lateinit var appState: AppState
    /**
     * Decodes the LocationPoint JSON that the location picker returns.
     */
    private val gson = Gson()

    // 状态
    private var onBack: (() -> Unit)? = null
    /**
     * Set to true when a plan request starts and back to false on every exit path of planRoute.
     */
    private var isPlanning = false
    /**
     * Holds "start", "end" or "waypoint" for the picker that is currently open;
     * handleLocationSelected ignores any other value, including the initial empty string.
     */
    private var currentPickingType: String = ""
    /**
     * Position in the waypoint list that a "waypoint" pick replaces; start and end picks leave it
     * at 0.
     */
    private var currentWaypointIndex: Int = 0

    // Activity Result Launcher
    private val locationPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Only RESULT_OK with a "result_location" extra changes anything, so a cancelled
            // picker or a missing extra leaves every point as it was.
            val locationJson = result.data?.getStringExtra("result_location")
            locationJson?.let {
                // The slot this location goes into comes from the fields saved when the picker
                // opened, not from the returned JSON.
                val location = gson.fromJson(it, LocationPoint::class.java)
                handleLocationSelected(location)
            }
        }
    }

    /**
     * The host sets this; the back button and the result dialog's confirm button both call it, and
     * it is not saved, so after recreation the host has to set it again.
     */
    fun setOnBackCallback(callback: () -> Unit) {
        this.onBack = callback
    }

    /**
     * Saves the slot being picked so that a picker result delivered after the host is recreated
     * still lands in the right place; onViewCreated reads the same two keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("picking_type", currentPickingType)
        outState.putInt("waypoint_index", currentWaypointIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        _binding = FragmentRoutePlanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All screen state lives in this shared instance, so other screens that use AppState see
        // the same points, licence and preference.
        appState = AppState.getInstance(requireContext())
        // A picker opened before the host was recreated still fills the same slot.
        savedInstanceState?.let {
            // getString falls back to "" and getInt falls back to 0 when a key is missing.
            currentPickingType = it.getString("picking_type", "")
            currentWaypointIndex = it.getInt("waypoint_index")
        }

        // Listeners are set up before the observers start, and all observers use
        // viewLifecycleOwner so they stop when the view is destroyed.
        setupEdgeToEdge()
        setupViews()
        observeData()
        observeReviewMode()
    }

    /**
     * 设置沉浸式边缘到边缘
     */
    private fun setupEdgeToEdge() {
        // Pads the nav bar by the top system-bar inset so its content sits below the status bar;
        // it returns the insets unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootContainer) { _, windowInsets: WindowInsetsCompat ->
            val systemBarsInsets: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 导航栏顶部添加状态栏高度的padding
            binding.navBar.updatePadding(top = systemBarsInsets.top)
            windowInsets
        }
    }

    private fun setupViews() {
        // 返回按钮
        binding.btnBack.setOnClickListener {
            onBack?.invoke()
        }

        // 选择起点
        binding.layoutStartPoint.setOnClickListener {
            // These type strings must match the cases in handleLocationSelected, or the picked
            // location is dropped.
            showLocationPicker("start")
        }

        // 选择终点
        binding.layoutEndPoint.setOnClickListener {
            showLocationPicker("end")
        }

        // 交换起点终点
        binding.btnSwap.setOnClickListener {
            swapStartEnd()
        }

        // 添加途经点
        binding.btnAddWaypoint.setOnClickListener {
            // Copies the list instead of changing the LiveData value in place, and pushes the copy
            // through setWaypoints so the observer redraws. The added entry has an empty name, so
            // it shows as an unset slot, and planRoute filters it out.
            val waypoints = appState.waypoints.value?.toMutableList() ?: mutableListOf()
            // The cap of two matches the remaining count in updateWaypointsUI, which also hides
            // this button once the cap is reached.
            if (waypoints.size < 2) {
                waypoints.add(LocationPoint(name = "", address = "", latitude = 0.0, longitude = 0.0))
                appState.setWaypoints(waypoints)
            }
        }

        // 持有证件
        binding.layoutLicence.setOnClickListener {
            showLicencePicker()
        }

        // 路线偏好
        binding.layoutPreference.setOnClickListener {
            showPreferencePicker()
        }

        // 规划路线
        binding.btnPlanRoute.setOnClickListener {
            planRoute()
        }
    }

    /**
     * 观察审核模式，控制持有证件和提示信息的显示/隐藏
     */
    private fun observeReviewMode() {
        // In review mode the tips card, the licence row and the licence divider are hidden
        // together; otherwise all three are shown.
        appState.isReviewMode.observe(viewLifecycleOwner) { isReviewMode ->
            if (isReviewMode) {
                binding.cardTips.visibility = View.GONE
                binding.layoutLicence.visibility = View.GONE
                binding.dividerLicence.visibility = View.GONE
            } else {
                binding.cardTips.visibility = View.VISIBLE
                binding.layoutLicence.visibility = View.VISIBLE
                binding.dividerLicence.visibility = View.VISIBLE
            }
        }
    }

    private fun observeData() {
        appState.startPoint.observe(viewLifecycleOwner) { point ->
            binding.tvStartPoint.text = point?.name ?: "请选择起点"
            // A set point shows its name in dark text; a null point shows the prompt in light
            // grey.
            binding.tvStartPoint.setTextColor(if (point != null) 0xFF333333.toInt() else 0xFFBFBFBF.toInt())
        }

        appState.endPoint.observe(viewLifecycleOwner) { point ->
            binding.tvEndPoint.text = point?.name ?: "请选择终点"
            binding.tvEndPoint.setTextColor(if (point != null) 0xFF333333.toInt() else 0xFFBFBFBF.toInt())
        }

        // Every change to the list rebuilds all waypoint rows and dots from scratch.
        appState.waypoints.observe(viewLifecycleOwner) { waypoints ->
            updateWaypointsUI(waypoints)
        }

        // Only the licence name is shown here; its numeric code is stored separately and read by
        // planRoute.
        appState.currentHoldingLicence.observe(viewLifecycleOwner) { licence ->
            binding.tvLicence.text = licence
        }

        appState.currentPreference.observe(viewLifecycleOwner) { preference ->
            binding.tvPreference.text = preference
        }
    }

    /**
     * Redraws the hint, the add button, the waypoint rows and the dot column from the list.
     * remaining is 2 minus the list size: one waypoint gives "还可添加1个", and two give "已达上限" and
     * hide the add button.
     */
    private fun updateWaypointsUI(waypoints: List<LocationPoint>) {
        // 更新提示
        val remaining = 2 - waypoints.size
        binding.tvWaypointHint.text = if (remaining > 0) "还可添加${remaining}个" else "已达上限"
        binding.btnAddWaypoint.visibility = if (remaining > 0) View.VISIBLE else View.GONE

        // 更新途经点容器
        val container = binding.waypointsContainer
        val dotsContainer = binding.waypointDotsContainer
        // Clears both containers first so that repeated emissions do not stack duplicate rows.
        container.removeAllViews()
        dotsContainer.removeAllViews()

        // With no waypoints both containers are hidden and nothing is inflated.
        if (waypoints.isEmpty()) {
            container.visibility = View.GONE
            dotsContainer.visibility = View.GONE
            return
        }

        container.visibility = View.VISIBLE
        dotsContainer.visibility = View.VISIBLE

        // Each waypoint adds one row to container and a dot plus a connector line to
        // dotsContainer, so the dot column lines up with the rows.
        waypoints.forEachIndexed { index, waypoint ->
            // 添加途经点项
            val itemView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_waypoint, container, false)

            val tvLabel = itemView.findViewById<TextView>(R.id.tvWaypointLabel)
            val tvName = itemView.findViewById<TextView>(R.id.tvWaypointName)
            val btnDelete = itemView.findViewById<View>(R.id.btnDelete)
            val layoutWaypoint = itemView.findViewById<View>(R.id.layoutWaypoint)

            // Labels are 1-based: index 0 shows "途经1".
            tvLabel.text = "途经${index + 1}"
            // An empty name marks a placeholder added by the add button, so it gets the grey
            // prompt instead of a name.
            if (waypoint.name.isNotEmpty()) {
                tvName.text = waypoint.name
                tvName.setTextColor(0xFF333333.toInt())
            } else {
                tvName.text = "请选择途经点"
                tvName.setTextColor(0xFFBFBFBF.toInt())
            }

            // The index is captured when the row is built; because the whole list is rebuilt on
            // every change, indices stay correct after a deletion.
            layoutWaypoint.setOnClickListener {
                showLocationPicker("waypoint", index)
            }

            btnDelete.setOnClickListener {
                // The removal goes through AppState, and the observer then rebuilds the rows with
                // new indices.
                appState.removeWaypoint(index)
            }

            container.addView(itemView)

            // 添加圆点
            val dotSize = resources.getDimensionPixelSize(R.dimen.route_dot_size)
            val lineWidth = resources.getDimensionPixelSize(R.dimen.route_line_width)
            // Converts dp to pixels with the screen density: 41dp at density 2.0 gives 82px, and
            // the 5dp top margin below gives 10px.
            val lineHeightPx = (41 * resources.displayMetrics.density).toInt()
            val topMarginPx = (5 * resources.displayMetrics.density).toInt()

            // 圆点（途经点）- 第一个圆点添加顶部边距
            val dotView = View(requireContext())
            val dotParams = LinearLayout.LayoutParams(dotSize, dotSize)
            // Only the first dot gets the top margin, which offsets the whole column; the later
            // dots follow directly after the previous connector line.
            if (index == 0) {
                dotParams.topMargin = topMarginPx
            }
            dotView.layoutParams = dotParams
            dotView.setBackgroundResource(R.drawable.circle_blue)
            dotsContainer.addView(dotView)

            // 连接线（主线高度 41dp）
            val lineView = View(requireContext())
            lineView.layoutParams = LinearLayout.LayoutParams(lineWidth, lineHeightPx)
            lineView.setBackgroundColor(0xFFE8E8E8.toInt())
            dotsContainer.addView(lineView)
        }
    }

    /**
     * Records the slot before launching the picker; the picking type and index are also passed as
     * extras.
     */
    private fun showLocationPicker(type: String, waypointIndex: Int = 0) {
        currentPickingType = type
        currentWaypointIndex = waypointIndex

        val intent = Intent(requireContext(), LocationPickerActivity::class.java).apply {
            putExtra("picking_type", type)
            putExtra("waypoint_index", waypointIndex)
        }
        locationPickerLauncher.launch(intent)
    }

    /**
     * Routes a picked location into the slot recorded when the picker was opened.
     */
    private fun handleLocationSelected(location: LocationPoint) {
        when (currentPickingType) {
            "start" -> appState.setStartPoint(location)
            "end" -> appState.setEndPoint(location)
            "waypoint" -> {
                val waypoints = appState.waypoints.value?.toMutableList() ?: mutableListOf()
                // A result for an index that is no longer in the list is dropped. For example, if
                // index 1 was being picked and the list has since shrunk to one entry, 1 < 1 is
                // false.
                if (currentWaypointIndex < waypoints.size) {
                    waypoints[currentWaypointIndex] = location
                    appState.setWaypoints(waypoints)
                }
            }
        }
    }

    /**
     * Both values are read before either is written; if one side is null, the other side becomes
     * null after the swap.
     */
    private fun swapStartEnd() {
        val start = appState.startPoint.value
        val end = appState.endPoint.value
        appState.setStartPoint(end)
        appState.setEndPoint(start)
    }

    /**
     * Each option pairs a display name with a numeric code; setCurrentHoldingLicence stores both,
     * and planRoute sends the code as licenseFlag, using 1 when it is unset.
     */
    private fun showLicencePicker() {
        val options = listOf(
            Pair("无任何证件", 1),
            Pair("六环外进京证", 2),
            Pair("六环内进京证", 3)
        )

        showBottomSheetPicker("选择持有证件", options) { name, value ->
            appState.setCurrentHoldingLicence(name, value)
        }
    }

    /**
     * The code stored here is sent by planRoute as routePreference, which also defaults to 1.
     */
    private fun showPreferencePicker() {
        val options = listOf(
            Pair("速度最快", 1),
            Pair("距离最短", 2),
            Pair("不走高速", 3)
        )

        showBottomSheetPicker("选择路线偏好", options) { name, value ->
            appState.setCurrentPreference(name, value)
        }
    }

    /**
     * 底部弹窗选择器
     */
    private fun showBottomSheetPicker(
        title: String,
        options: List<Pair<String, Int>>,
        onSelect: (String, Int) -> Unit
    ) {
        // A plain Dialog is styled as a bottom sheet: it has no title, spans the full width, wraps
        // its height and sticks to the bottom.
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.bottom_sheet_picker)

        // 设置窗口属性
        dialog.window?.apply {
            // The transparent window background lets the layout's own rounded backgrounds show
            // through.
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.BOTTOM)
            attributes.windowAnimations = R.style.BottomSheetAnimation
        }

        // 设置标题
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = title

        // 动态添加选项（卡片形式）
        val optionsList = dialog.findViewById<LinearLayout>(R.id.optionsList)

        // Options are drawn in list order, and each pair is split into the shown name and the code
        // passed to onSelect.
        options.forEachIndexed { index, (name, value) ->
            // 创建选项卡片
            val optionView = TextView(requireContext()).apply {
                text = name
                textSize = 20f
                setTextColor(android.graphics.Color.parseColor("#3B9EFF"))
                gravity = Gravity.CENTER

                // 设置布局参数
                val height = resources.getDimensionPixelSize(R.dimen.bottom_sheet_option_height)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )

                // 设置选项卡片背景（带圆角）
                setBackgroundResource(R.drawable.bg_bottom_sheet_option_item)

                // The selection callback runs before the dialog is dismissed.
                setOnClickListener {
                    onSelect(name, value)
                    dialog.dismiss()
                }
            }

            optionsList.addView(optionView)

            // 添加分割线
            if (index < options.size - 1) {
                // Dividers go only between options, so three options get two 1px dividers.
                val divider = View(requireContext())
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                )
                divider.layoutParams = lp
                divider.setBackgroundColor(android.graphics.Color.parseColor("#44FFFFFF"))
                optionsList.addView(divider)
            }
        }

        // 取消按钮
        dialog.findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Runs the planning sequence in order: check start and end, check login, then in a coroutine
     * check the token, check VIP, send the request, parse it, store the result and show it. Any
     * failed check stops the sequence before the network call.
     */
    private fun planRoute() {
        // A missing start or end point stops planning with a toast before anything else is
        // checked.
        val startPoint = appState.startPoint.value ?: run {
            showMessage("请选择起点")
            return
        }

        val endPoint = appState.endPoint.value ?: run {
            showMessage("请选择终点")
            return
        }

        // Only a value of exactly true counts as logged in; null or false opens the code login
        // dialog.
        if (appState.isLoggedIn.value != true) {
            showLoginDialog()
            return
        }

        isPlanning = true
        // The overlay is shown here, and each early exit in the coroutine below hides it again.
        binding.loadingOverlay.visibility = View.VISIBLE

        // Only waypoints with a name are sent, so unfilled placeholder slots are skipped.
        val waypoints = appState.waypoints.value?.filter { it.name.isNotEmpty() } ?: emptyList()

        lifecycleScope.launch {
            // 验证登录Token是否有效
            if (appState.isLoginByCode()) {
                val isTokenValid = appState.validateLoginToken()
                if (!isTokenValid) {
                    withContext(Dispatchers.Main) {
                        isPlanning = false
                        binding.loadingOverlay.visibility = View.GONE
                        showMessage("登录已失效，请重新登录")
                    }
                    return@launch
                }
            }

            // 检查VIP
            val shouldRefresh = appState.shouldRefreshUserInfo()
            // When no refresh is needed the cached isVIP value is used, with null counting as not
            // VIP; otherwise refreshUserInfoAndCheckVIP decides. Either way, a non-VIP user gets
            // the VIP dialog and no request is sent.
            if (!shouldRefresh) {
                val isVIP = appState.isVIP.value ?: false
                if (!isVIP) {
                    withContext(Dispatchers.Main) {
                        isPlanning = false
                        binding.loadingOverlay.visibility = View.GONE
                        showVIPDialog()
                    }
                    return@launch
                }
            } else {
                val isStillVIP = appState.refreshUserInfoAndCheckVIP()
                if (!isStillVIP) {
                    withContext(Dispatchers.Main) {
                        isPlanning = false
                        binding.loadingOverlay.visibility = View.GONE
                        showVIPDialog()
                    }
                    return@launch
                }
            }

            // Any exception from the request or the parsing, other than a cancellation, becomes a
            // toast with its message. The finally block then always clears the loading state.
            try {
                Log.d("RoutePlan", "开始规划路线...")

                // openId falls back to an empty string, and the licence and preference codes each
                // fall back to 1.
                val response = CloudAPIService.instance.planRoute(
                    openId = appState.openId.value ?: "",
                    startPoint = startPoint,
                    endPoint = endPoint,
                    waypoints = waypoints,
                    licenseFlag = appState.currentHoldingLicenceValue.value ?: 1,
                    routePreference = appState.currentPreferenceValue.value ?: 1
                )

                Log.d("RoutePlan", "planRoute 返回 - isSuccessOnPlanRoute: ${response.isSuccessOnPlanRoute}")

                // The parse result is destructured into the overall success flag, the route list
                // and the navigation steps.
                val (isSuccess, routesList, navigationSteps) = CloudAPIService.instance.parseRoutePlanResponse(response)

                Log.d("RoutePlan", "parseRoutePlanResponse 返回 - isSuccess: $isSuccess, routes数量: ${routesList.size}, steps数量: ${navigationSteps.size}")

                // 构建每段成功信息
                val successOnEveryList = mutableListOf<Pair<Int, Boolean>>()
                // Segment numbers are 1-based, and a null list yields no lines. For example,
                // [true, false] produces "第1段规划结果：成功" and then "第2段规划结果：失败".
                response.isSuccessOnPlanRouteForEvery?.forEachIndexed { index, segmentSuccess ->
                    successOnEveryList.add(Pair(index + 1, segmentSuccess))
                }

                // 构建路线详情
                val routeDetail = buildString {
                    successOnEveryList.forEach { (index, success) ->
                        val statusText = if (success) "成功" else "失败"
                        appendLine("第${index}段规划结果：$statusText")
                    }
                    appendLine()
                    // Missing distance or time read as "未知" in this text, but are stored as empty
                    // strings in the fields below.
                    appendLine("全程共计${response.distance ?: "未知"}，预计行驶${response.useTime ?: "未知"}")
                }

                // The result dialog below reads the segment list from appState rather than from
                // the response, so this update comes before it.
                appState.updateRoutePlanResult(
                    isSuccess = isSuccess,
                    routes = routesList,
                    steps = navigationSteps,
                    everyResult = response.isSuccessOnPlanRouteForEvery,
                    distance = response.distance ?: "",
                    time = response.useTime ?: "",
                    message = routeDetail
                )

                Log.d("RoutePlan", "准备显示结果对话框 - isSuccess: $isSuccess")
                showPlanResult(isSuccess, response.distance ?: "未知", response.useTime ?: "未知")

            } catch (e: Exception) {
                // Leaving the screen cancels the plan; that is no failure to report.
                if (e is CancellationException) throw e
                Log.e("RoutePlan", "规划路线异常", e)
                showMessage("路线规划失败：${e.message}")
            } finally {
                // The finally block runs after success and after a caught failure; it reads
                // _binding because the view may already be destroyed.
                isPlanning = false
                _binding?.loadingOverlay?.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a non-cancellable result dialog; only the confirm button closes it, and that also
     * leaves the screen through onBack.
     */
    private fun showPlanResult(isSuccess: Boolean, distance: String, time: String) {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_plan_result, null)

        val dialog = Dialog(requireContext(), android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(dialogView)
        dialog.setCancelable(false)

        // 设置图标和标题
        val ivStatusIcon = dialogView.findViewById<ImageView>(R.id.ivStatusIcon)
        val dialogTitle = dialogView.findViewById<TextView>(R.id.tvTitle)

        if (isSuccess) {
            ivStatusIcon.setImageResource(R.drawable.ic_check_circle)
            dialogTitle.text = "规划成功"
        } else {
            ivStatusIcon.setImageResource(R.drawable.ic_error_circle)
            dialogTitle.text = "规划失败"
        }

        // 显示每段结果
        val layoutSegments = dialogView.findViewById<LinearLayout>(R.id.layoutSegments)
        val divider1 = dialogView.findViewById<View>(R.id.divider1)
        val segments = appState.isSuccessOnPlanRouteForEvery.value ?: emptyList()

        // Adds one row per segment, each a label and a bold green or red status; every row after
        // the first gets a 6dp top margin.
        if (segments.isNotEmpty()) {
            layoutSegments.visibility = View.VISIBLE
            divider1.visibility = View.VISIBLE
            layoutSegments.removeAllViews()

            segments.forEachIndexed { index, segmentSuccess ->
                val itemLayout = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        if (index > 0) {
                            topMargin = (6 * resources.displayMetrics.density).toInt()
                        }
                    }
                }

                val tvLabel = TextView(requireContext()).apply {
                    text = "第${index + 1}段规划结果："
                    textSize = 15f
                    setTextColor(0xFF333333.toInt())
                }

                val tvValue = TextView(requireContext()).apply {
                    text = if (segmentSuccess) "成功" else "失败"
                    textSize = 15f
                    setTypeface(null, Typeface.BOLD)
                    setTextColor(if (segmentSuccess) 0xFF4CAF50.toInt() else 0xFFF44336.toInt())
                }

                itemLayout.addView(tvLabel)
                itemLayout.addView(tvValue)
                layoutSegments.addView(itemLayout)
            }
        }

        // 显示距离和时间（仅成功时）
        val layoutDistanceTime = dialogView.findViewById<LinearLayout>(R.id.layoutDistanceTime)
        val tvDistance = dialogView.findViewById<TextView>(R.id.tvDistance)
        val tvTime = dialogView.findViewById<TextView>(R.id.tvTime)
        val tvFailReason = dialogView.findViewById<TextView>(R.id.tvFailReason)

        // Distance and time are shown only on success.
        if (isSuccess) {
            layoutDistanceTime.visibility = View.VISIBLE
            tvFailReason.visibility = View.GONE
            tvDistance.text = distance
            tvTime.text = time
        } else {
            layoutDistanceTime.visibility = View.GONE
            // On failure the generic fail reason is shown only when there are no per-segment rows
            // to explain the failure.
            if (segments.isEmpty()) {
                // 如果没有每段信息，显示失败原因
                tvFailReason.visibility = View.VISIBLE
            }
        }

        dialogView.findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            onBack?.invoke()
        }

        dialog.show()
    }

    /**
     * Shows a six-box code login dialog. Focus moves forward as each box is filled, and a
     * backspace in an empty box moves back and clears the previous box.
     */
    private fun showLoginDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_login_options, null)

        val dialog = AlertDialog.Builder(requireContext(), R.style.RoundedDialogTheme)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        val etCodes = listOf(
            dialogView.findViewById<EditText>(R.id.etCode1),
            dialogView.findViewById<EditText>(R.id.etCode2),
            dialogView.findViewById<EditText>(R.id.etCode3),
            dialogView.findViewById<EditText>(R.id.etCode4),
            dialogView.findViewById<EditText>(R.id.etCode5),
            dialogView.findViewById<EditText>(R.id.etCode6)
        )

        val loadingOverlay = dialogView.findViewById<View>(R.id.loadingOverlay)
        val btnLogin = dialogView.findViewById<View>(R.id.btnLogin)
        val btnCancel = dialogView.findViewById<View>(R.id.btnCancel)

        etCodes.forEachIndexed { index, editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // 输入一位后自动跳到下一个输入框
                    if (s?.length == 1 && index < etCodes.size - 1) {
                        // Moves on once a box holds one character; the last box has no next box,
                        // so focus stays there.
                        etCodes[index + 1].requestFocus()
                    }
                }
            })
            // Handles only the key-down of DEL; every other key returns false and is processed
            // normally.
            editText.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                    // Consuming the event stops the empty box from handling the backspace itself,
                    // and the previous box is cleared in the same step.
                    if (editText.text.isEmpty() && index > 0) {
                        etCodes[index - 1].requestFocus()
                        etCodes[index - 1].text.clear()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }

        btnLogin.setOnClickListener {
            // Joins the six boxes in order; anything other than six characters in total, for
            // example five filled boxes, is rejected before any request.
            val code = etCodes.joinToString("") { it.text.toString() }
            if (code.length != 6) {
                showMessage("请输入完整的6位动态码")
                return@setOnClickListener
            }

            loadingOverlay.visibility = View.VISIBLE
            lifecycleScope.launch {
                // Only the success flag of loginWithCode's result is used.
                val success = appState.loginWithCode(code).isSuccess
                // The view may be gone if the user left while the code was checked.
                if (_binding == null) return@launch
                loadingOverlay.visibility = View.GONE
                if (success) {
                    dialog.dismiss()
                    showMessage("登录成功")
                } else {
                    // A wrong code clears every box and returns focus to the first one so the user
                    // can enter it again.
                    etCodes.forEach { it.text.clear() }
                    etCodes[0].requestFocus()
                    showMessage("动态码错误，请重新输入")
                }
            }
        }

        btnCancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Focus goes to the first box once the dialog is shown.
        etCodes[0].requestFocus()
    }

    /**
     * 解析 VIP 截至时间，支持多种格式
     * @param value 可能是 String、Number 或 Map 类型
     * @return 解析后的 Date 对象，解析失败返回 null
     */
    private fun parseVipDeadline(value: Any?): Date? {
        // Turns a VIP deadline into a Date. A String is tried as UTC ISO text first with
        // milliseconds and then without; a Number is taken as epoch milliseconds; a Map is read
        // through its "$date" entry when that entry is a Number. Anything else gives null.
        return when (value) {
            is String -> {
                // 尝试 ISO 8601 格式
                try {
                    val isoFormat = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault())
                    isoFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // A string that does not match this pattern throws, which falls through to the
                    // pattern without milliseconds.
                    isoFormat.parse(value)
                } catch (e: Exception) {
                    try {
                        // 尝试 yyyy-MM-dd'T'HH:mm:ss'Z' 格式
                        val isoFormat2 = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.getDefault())
                        isoFormat2.timeZone = TimeZone.getTimeZone("UTC")
                        isoFormat2.parse(value)
                    } catch (e: Exception) {
                        // null when neither ISO pattern matches.
                        null
                    }
                }
            }
            is Number -> {
                // 毫秒时间戳
                Date(value.toLong())
            }
            is Map<*, *> -> {
                // 处理 {"$date": Long} 格式
                val dateValue = value["\$date"]
                if (dateValue is Number) {
                    // Only a numeric "$date" value is accepted; a string there gives null.
                    Date(dateValue.toLong())
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * Both failed VIP checks in planRoute end here, which always opens the purchase dialog.
     */
    private fun showVIPDialog() {
        // 显示 VIP 购买对话框
        showVIPPurchaseDialog()
    }

    private fun showVIPPurchaseDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_vip_expired, null)

        // Unlike the login dialog, this one can be dismissed by back or an outside tap; confirm
        // only closes it.
        val dialog = AlertDialog.Builder(requireContext(), R.style.RoundedDialogTheme)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // The transparent window background lets the layout's own shape show through.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun showMessage(message: String) {
        // Uses requireContext, so it must only be called while the fragment is attached.
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed views; from here on, code that may still run
        // must read _binding, not binding.
        _binding = null
    }
}
