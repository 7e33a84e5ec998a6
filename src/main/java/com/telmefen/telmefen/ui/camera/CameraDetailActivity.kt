/*
 * Shows one camera's detail screen: the intent's name, time and coordinates appear first, then the
 * server's detail replaces them and fills in the photo and comment list. The map, photo,
 * street-view link and comment form are all keyed on the same cameraId and coordinates, which are
 * read from the intent before anything else runs. Loading the detail and posting a comment both
 * end in displayComments, which rebuilds the list from whatever comment list the server returned.
 * The map view must be told about each activity lifecycle event, so the overrides at the end pass
 * them on.
 */
package com.telmefen.telmefen.ui.camera

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.telmefen.telmefen.R
import com.telmefen.telmefen.databinding.ActivityCameraDetailBinding
import com.telmefen.telmefen.model.CameraComment
import com.telmefen.telmefen.model.CameraDetailResponse
import com.telmefen.telmefen.model.CameraPoint
import com.telmefen.telmefen.service.CloudAPIService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 监控详情页面
 * 展示监控详细信息、大地图、留言列表
 */
class CameraDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCameraDetailBinding
    
    /**
     * Read from the intent in onCreate; if the extra is missing it stays 0, and the photo, detail
     * request and comment post all still use it.
     */
    private var cameraId: Int = 0
    private var cameraName: String = ""
    /**
     * Latitude and longitude are used as given both for the map marker and as input to the
     * street-view coordinate conversion; missing extras fall back to 0.0.
     */
    private var cameraLatitude: Double = 0.0
    private var cameraLongitude: Double = 0.0
    private var cameraTime: String = ""
    private var cameraType: String = ""
    /**
     * Holds the most recent server response from either loading the detail or posting a comment;
     * the later call overwrites it.
     */
    private var detailData: CameraDetailResponse? = null

    companion object {
        private const val EXTRA_CAMERA_ID = "camera_id"
        private const val EXTRA_CAMERA_NAME = "camera_name"
        private const val EXTRA_CAMERA_LATITUDE = "camera_latitude"
        private const val EXTRA_CAMERA_LONGITUDE = "camera_longitude"
        private const val EXTRA_CAMERA_TIME = "camera_time"
        private const val EXTRA_CAMERA_TYPE = "camera_type"
        /**
         * Key for the last nickname the user posted under, so the comment form can start
         * pre-filled.
         */
        private const val PREF_COMMENT_NICKNAME = "camera_comment_nickname"

        /**
         * 启动详情页
         */
        fun start(context: Context, camera: CameraPoint) {
            // Each CameraPoint field is copied into a primitive or string extra; a null time
            // becomes "", and onCreate treats that as "no data".
            val intent = Intent(context, CameraDetailActivity::class.java)
            intent.putExtra(EXTRA_CAMERA_ID, camera.id)
            intent.putExtra(EXTRA_CAMERA_NAME, camera.name)
            intent.putExtra(EXTRA_CAMERA_LATITUDE, camera.coordinate.latitude)
            intent.putExtra(EXTRA_CAMERA_LONGITUDE, camera.coordinate.longitude)
            intent.putExtra(EXTRA_CAMERA_TIME, camera.time ?: "")
            // Only the type's name string is passed, not the value itself.
            intent.putExtra(EXTRA_CAMERA_TYPE, camera.cameraType.name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取传递的数据
        cameraId = intent.getIntExtra(EXTRA_CAMERA_ID, 0)
        cameraName = intent.getStringExtra(EXTRA_CAMERA_NAME) ?: ""
        cameraLatitude = intent.getDoubleExtra(EXTRA_CAMERA_LATITUDE, 0.0)
        cameraLongitude = intent.getDoubleExtra(EXTRA_CAMERA_LONGITUDE, 0.0)
        cameraTime = intent.getStringExtra(EXTRA_CAMERA_TIME) ?: ""
        cameraType = intent.getStringExtra(EXTRA_CAMERA_TYPE) ?: ""

        setupImmersiveStatusBar()
        setupEdgeToEdge()
        setupToolbar()
        // The saved state is passed on so the map view can restore itself.
        setupMap(savedInstanceState)
        setupButtons()

        // Intent data is shown at once; loadDetail then overwrites it asynchronously when the
        // server answers.
        displayBasicInfo()
        loadDetail()
    }

    /**
     * 设置沉浸式状态栏
     */
    private fun setupImmersiveStatusBar() {
        // Lets the layout draw under the system bars; setupEdgeToEdge then pushes content back out
        // using the reported insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#0B0C12")
        
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // False asks for light icons on both bars, to suit the transparent status bar and the dark
        // navigation bar.
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
    }

    /**
     * 设置Edge-to-Edge布局，处理导航栏和状态栏的insets
     */
    private fun setupEdgeToEdge() {
        val toolbar = binding.toolbar
        // The padding is captured once, before any insets arrive, so each dispatch adds the inset
        // to the original value instead of piling up.
        val originalToolbarPaddingTop = toolbar.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(binding.rootLayout) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            toolbar.updatePadding(top = originalToolbarPaddingTop + insets.top)
            
            val scrollParams = binding.scrollView.layoutParams as CoordinatorLayout.LayoutParams
            // For example, a 24 px status bar and a 56 px toolbar minimum height give a 96 px top
            // margin. The extra 16, like the 24 below, is in raw pixels.
            scrollParams.topMargin = insets.top + toolbar.minimumHeight + 16
            binding.scrollView.layoutParams = scrollParams

            val fabParams = binding.fabComment.layoutParams as CoordinatorLayout.LayoutParams
            fabParams.bottomMargin = insets.bottom + 24
            binding.fabComment.layoutParams = fabParams

            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
    }

    /**
     * 设置顶部工具栏
     */
    private fun setupToolbar() {
        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * 设置大地图
     */
    private fun setupMap(savedInstanceState: Bundle?) {
        // The map view must get onCreate before its map is read on the next line.
        binding.mapView.onCreate(savedInstanceState)
        
        val aMap = binding.mapView.map
        
        // 设置地图UI
        aMap.uiSettings.apply {
            isZoomControlsEnabled = false
            isMyLocationButtonEnabled = false
            isScaleControlsEnabled = false
            // With scroll and zoom gestures off, the map stays fixed on the camera's location at
            // zoom 16.
            isScrollGesturesEnabled = false // 禁止拖动
            isZoomGesturesEnabled = false // 禁止缩放
        }

        // 设置地图中心
        val cameraPos = CameraUpdateFactory.newLatLngZoom(
            LatLng(cameraLatitude, cameraLongitude),
            16f // 放大级别
        )
        aMap.moveCamera(cameraPos)

        // 添加标记
        val marker = MarkerOptions()
            .position(LatLng(cameraLatitude, cameraLongitude))
            .icon(BitmapDescriptorFactory.defaultMarker(0f))
        
        aMap.addMarker(marker)
    }

    /**
     * 设置按钮点击事件
     */
    private fun setupButtons() {
        // 查看街景按钮
        binding.btnViewStreet.setOnClickListener {
            openStreetView()
        }

        // 浮动留言按钮
        binding.fabComment.setOnClickListener {
            showCommentComposer()
        }

        // 点击图片查看全屏
        binding.ivCameraPhoto.setOnClickListener {
            // This is the same per-camera photo URL that loadCameraPhoto fetches, so the viewer
            // opens the image shown in the card.
            val photoUrl = "https://media.example/photo/${cameraId}.jpg"
            ImageViewerActivity.start(this, photoUrl)
        }
    }

    /**
     * 显示基本信息
     */
    private fun displayBasicInfo() {
        binding.tvCameraName.text = cameraName
        binding.tvDiscoveryTime.text = if (cameraTime.isNotEmpty()) {
            "发现时间：$cameraTime"
        } else {
            "发现时间：暂无数据"
        }
    }

    /**
     * 加载监控详情
     */
    private fun loadDetail() {
        // Resets the comment area to its loading state and removes any previous rows before the
        // request starts.
        binding.loadingComments.visibility = View.VISIBLE
        binding.emptyComments.visibility = View.GONE
        binding.commentsContainer.removeAllViews()

        lifecycleScope.launch {
            try {
                val detail = CloudAPIService.getInstance().getCameraDetail(cameraId)

                detailData = detail
                // An empty name or null time from the server keeps the intent values already
                // shown, instead of blanking them.
                if (detail.cameraName.isNotEmpty()) {
                    binding.tvCameraName.text = detail.cameraName
                }
                detail.creatTime?.let { time ->
                    binding.tvDiscoveryTime.text = "发现时间：$time"
                }
                
                // 直接加载监控图片
                loadCameraPhoto()
                
                // A null comment list is treated as empty, which shows the "no comments" view.
                displayComments(detail.comments ?: emptyList())
            } catch (e: Exception) {
                // Leaving the page cancels the request; a destroyed page loads no image.
                if (e is CancellationException) throw e
                // On failure the loading spinner is swapped for the empty view, so a failed
                // request looks like having no comments.
                e.printStackTrace()
                // 即使获取详情失败，也加载图片
                loadCameraPhoto()
                binding.loadingComments.visibility = View.GONE
                binding.emptyComments.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 直接加载监控图片
     */
    private fun loadCameraPhoto() {
        val photoUrl = "https://media.example/photo/${cameraId}.jpg"
        
        // The request is tied to this activity through Glide.with(this), so it stops when the
        // activity is destroyed.
        Glide.with(this)
            .load(photoUrl)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    binding.ivCameraPhoto.setImageDrawable(resource)
                    // The image card is shown only once a drawable has arrived, and hidden again
                    // if the load fails.
                    binding.cardImage.visibility = View.VISIBLE
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    binding.cardImage.visibility = View.GONE
                }
            })
    }

    /**
     * 显示留言列表
     */
    private fun displayComments(comments: List<CameraComment>) {
        // Shared by loadDetail and submitComment; it first hides the spinner whichever path called
        // it.
        binding.loadingComments.visibility = View.GONE

        if (comments.isEmpty()) {
            binding.emptyComments.visibility = View.VISIBLE
            binding.commentsContainer.visibility = View.GONE
            return
        }

        binding.emptyComments.visibility = View.GONE
        binding.commentsContainer.visibility = View.VISIBLE
        // The old rows are cleared so that showing the list after a new post replaces it rather
        // than adding to it.
        binding.commentsContainer.removeAllViews()

        comments.forEach { comment ->
            val commentView = LayoutInflater.from(this).inflate(
                R.layout.item_comment,
                binding.commentsContainer,
                false
            )

            // 设置头像（使用首字母）
            val avatarTv = commentView.findViewById<TextView>(R.id.tvAvatar)
            // The avatar shows the first character upper-cased, and falls back to a fixed
            // character for an empty nickname.
            val firstChar = if (comment.nickname.isNotEmpty()) {
                comment.nickname.first().toString().uppercase()
            } else {
                "友"
            }
            avatarTv.text = firstChar
            
            // 生成头像颜色
            val avatarColor = generateColorFromString(comment.nickname)
            // mutate gives this row its own copy of the drawable, so the tint does not carry over
            // to other rows that share the same background resource.
            avatarTv.background.mutate().setTint(avatarColor)

            // 设置昵称
            val nicknameTv = commentView.findViewById<TextView>(R.id.tvNickname)
            nicknameTv.text = if (comment.nickname.isNotEmpty()) {
                comment.nickname
            } else {
                "匿名"
            }

            // 设置时间
            val timeTv = commentView.findViewById<TextView>(R.id.tvTime)
            timeTv.text = comment.time

            // 设置内容
            val contentTv = commentView.findViewById<TextView>(R.id.tvContent)
            contentTv.text = comment.content

            binding.commentsContainer.addView(commentView)
        }
    }

    /**
     * 根据昵称生成颜色
     */
    private fun generateColorFromString(str: String): Int {
        // Takes bits 8 to 31 of the absolute hash code as the red, green and blue bytes; bits 0 to
        // 7 are not used.
        val hash = str.hashCode().let { if (it < 0) -it else it }
        val red = (hash shr 8) and 0xFF
        val green = (hash shr 16) and 0xFF
        val blue = (hash shr 24) and 0xFF

        // 确保颜色不会太暗
        val minBrightness = 100
        // Averaging with 100 keeps each channel between 50 and 177. For example, hash 0x12345678
        // gives bytes 86, 52 and 18, which become rgb(93, 76, 59). An empty nickname hashes to 0
        // and gives rgb(50, 50, 50).
        val finalRed = ((red + minBrightness) / 2).coerceAtMost(255)
        val finalGreen = ((green + minBrightness) / 2).coerceAtMost(255)
        val finalBlue = ((blue + minBrightness) / 2).coerceAtMost(255)

        return Color.rgb(finalRed, finalGreen, finalBlue)
    }

    /**
     * 打开街景视图
     */
    private fun openStreetView() {
        // 将GCJ02坐标转换为BD09
        val bdCoord = gcj02ToBd09(cameraLatitude, cameraLongitude)
        // The URL gets the converted coordinates, with the pair's first value as latitude and the
        // second as longitude.
        val url = "https://media.example/dmmstreet.html?lat=${bdCoord.first}&lon=${bdCoord.second}"
        StreetViewActivity.start(this, url)
    }

    /**
     * GCJ02转BD09坐标系
     */
    private fun gcj02ToBd09(lat: Double, lon: Double): Pair<Double, Double> {
        val x = lon
        val y = lat
        // Treats (lon, lat) as a point in the plane, turns it into a radius z and an angle theta
        // with small sine and cosine corrections, turns it back, and then adds fixed offsets to
        // each axis.
        val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0)
        val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0)
        val bdLon = z * Math.cos(theta) + 0.0065
        val bdLat = z * Math.sin(theta) + 0.006
        // The pair is returned latitude first, the opposite order from the x and y inputs.
        return Pair(bdLat, bdLon)
    }

    /**
     * 显示留言弹窗
     */
    private fun showCommentComposer() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_comment_compose, null)
        
        val nicknameInput = dialogView.findViewById<android.widget.EditText>(R.id.etNickname)
        val contentInput = dialogView.findViewById<android.widget.EditText>(R.id.etContent)
        
        // 恢复上次输入的昵称
        val prefs = getSharedPreferences("telmefen_prefs", Context.MODE_PRIVATE)
        // The form is pre-filled with the last nickname saved by a valid submit, or with an empty
        // string the first time.
        val savedNickname = prefs.getString(PREF_COMMENT_NICKNAME, "") ?: ""
        nicknameInput.setText(savedNickname)
        
        // The dialog uses the custom layout. The transparent window background lets that layout's
        // own background show.
        val dialog = AlertDialog.Builder(this, R.style.DarkDialogTheme)
            .setView(dialogView)
            .create()
        
        // 窗口背景设为透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // 取消按钮
        dialogView.findViewById<android.view.View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        
        // 提交按钮
        dialogView.findViewById<android.view.View>(R.id.btnSubmit).setOnClickListener {
            // Both fields are trimmed, so input made only of spaces fails the check below.
            val nickname = nicknameInput.text?.toString()?.trim().orEmpty()
            val content = contentInput.text?.toString()?.trim().orEmpty()
            
            if (nickname.isEmpty()) {
                Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入留言内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 保存昵称
            prefs.edit().putString(PREF_COMMENT_NICKNAME, nickname).apply()
            
            // 提交留言
            submitComment(nickname, content, dialog)
        }
        
        dialog.show()
    }

    /**
     * 提交留言
     */
    private fun submitComment(nickname: String, content: String, dialog: AlertDialog) {
        lifecycleScope.launch {
            try {
                val result = CloudAPIService.getInstance().addCameraComment(
                    cameraId,
                    nickname,
                    content
                )

                // The server's response has the same shape as the detail, so its comment list
                // replaces the one on screen.
                detailData = result
                displayComments(result.comments ?: emptyList())

                Toast.makeText(this@CameraDetailActivity, "留言成功", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            } catch (e: Exception) {
                // On failure the dialog stays open and the exception message is shown in the
                // toast.
                e.printStackTrace()
                Toast.makeText(
                    this@CameraDetailActivity,
                    "留言失败：${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each activity lifecycle callback is passed on to the map view, which keeps no lifecycle
        // of its own.
        binding.mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view adds its state to the same bundle that onCreate later passes to setupMap.
        binding.mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The map view is destroyed after super.onDestroy, once the activity's own teardown has
        // run.
        binding.mapView.onDestroy()
    }
}
