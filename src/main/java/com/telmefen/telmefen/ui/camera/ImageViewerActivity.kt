/*
 * Shows one image full screen on a black window. start() puts the URL into the intent, and
 * onCreate reads it back, sets up the window and the back button, then hands the URL to loadImage.
 * Glide delivers the drawable to a custom target whose callbacks switch between the progress bar,
 * the photo and the error layout. The photo draws under the system bars, while the back button's
 * top margin follows the status bar inset.
 */
package com.telmefen.telmefen.ui.camera

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.telmefen.telmefen.databinding.ActivityImageViewerBinding

/**
 * 图片全屏查看页面
 */
class ImageViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityImageViewerBinding

    companion object {
        private const val TAG = "ImageViewerActivity"
        /**
         * Key shared by start() and onCreate; an intent built without start() and lacking it
         * reaches loadImage as an empty URL.
         */
        private const val EXTRA_IMAGE_URL = "image_url"

        /**
         * 打开全屏图片
         */
        fun start(context: Context, url: String) {
            val intent = Intent(context, ImageViewerActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_URL, url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string rather than null, so loadImage always gets a
        // String.
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL) ?: ""

        setupImmersiveStatusBar()
        setupEdgeToEdge()

        binding.btnBack.setOnClickListener {
            finish()
        }

        loadImage(imageUrl)
    }

    /**
     * 黑色背景，状态栏图标为浅色
     */
    private fun setupImmersiveStatusBar() {
        // With decor fitting off, content draws behind both bars, and only the insets listener in
        // setupEdgeToEdge keeps the back button clear of the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.BLACK

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // False asks for light icons, which stay readable on the black background.
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
    }

    private fun setupEdgeToEdge() {
        // The cast holds only while the back button's parent is a FrameLayout; this one params
        // object is changed and reassigned on every inset pass.
        val backParams = binding.btnBack.layoutParams as FrameLayout.LayoutParams
        // Captured once, outside the listener, because insets can be dispatched many times.
        val originalTopMargin = backParams.topMargin

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Only the back button moves below the status bar; the photo stays full screen.
            backParams.topMargin = originalTopMargin + insets.top
            // Reassigning layoutParams makes the button request a new layout, which changing
            // topMargin alone does not.
            binding.btnBack.layoutParams = backParams

            // Returned unconsumed so child views still receive the insets.
            windowInsets
        }
    }

    /**
     * Starts from the loading state, so a repeated call hides an earlier error.
     */
    private fun loadImage(url: String) {
        binding.progressBar.visibility = View.VISIBLE
        binding.layoutError.visibility = View.GONE

        Glide.with(this)
            .load(url)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    binding.progressBar.visibility = View.GONE
                    binding.photoView.setImageDrawable(resource)
                }

                // Glide calls this when the request is cleared, for example as the activity is
                // destroyed; the view must drop the old drawable then, because Glide may reuse its
                // bitmap.
                override fun onLoadCleared(placeholder: Drawable?) {
                    binding.photoView.setImageDrawable(placeholder)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // The photo view keeps whatever it showed before; only the overlays change.
                    Log.e(TAG, "图片加载失败: $url")
                    binding.progressBar.visibility = View.GONE
                    binding.layoutError.visibility = View.VISIBLE
                }
            })
    }
}
