/*
 * Opens a street-view web page in a WebView. start() passes the URL through the intent, and
 * onCreate reads it, sets up the transparent bars, inset padding and back button, then loads the
 * page. The WebViewClient shows the progress bar when a page starts and hides it when it finishes.
 * Between those two callbacks, the WebChromeClient feeds the load percentage into the same bar.
 * onDestroy destroys the WebView, so it must not be used afterwards.
 */
package com.telmefen.telmefen.ui.camera

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.telmefen.telmefen.databinding.ActivityStreetViewBinding

/**
 * 街景页面
 * 用 WebView 打开监控位置的街景页面
 */
class StreetViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityStreetViewBinding

    companion object {
        private const val TAG = "StreetViewActivity"
        private const val EXTRA_URL = "url"

        /**
         * 打开街景页面
         * @param url 街景页面地址（坐标已由调用方转换为BD09）
         */
        fun start(context: Context, url: String) {
            val intent = Intent(context, StreetViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStreetViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra yields an empty string, which is passed to loadUrl unchanged.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""

        setupImmersiveStatusBar()
        setupEdgeToEdge()
        setupToolbar()
        setupWebView(url)
    }

    private fun setupImmersiveStatusBar() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // True asks for dark icons, for light content behind the transparent bars.
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true
    }

    private fun setupEdgeToEdge() {
        val toolbar = binding.toolbar
        // Captured once, outside the listener, because insets can be dispatched many times.
        val originalTopPadding = toolbar.paddingTop

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // Adding to the captured original, not to the current padding, keeps the padding from
            // growing with each dispatch: an 8 px original and a 24 px inset give 32 px every
            // time, not 56 px on the second pass.
            toolbar.updatePadding(top = insets.top + originalTopPadding)
            // Padding on the root keeps the WebView's bottom above the navigation bar.
            view.updatePadding(bottom = insets.bottom)

            windowInsets
        }
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    private fun setupWebView(url: String) {
        // 街景页面依赖 JavaScript
        binding.webView.settings.javaScriptEnabled = true

        // Set before loadUrl so that the first page's callbacks arrive here.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Also called after a failed load, so the bar never stays up.
                binding.progressBar.visibility = View.GONE
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100, which matches the ProgressBar default maximum of
                // 100.
                binding.progressBar.progress = newProgress
            }
        }

        Log.d(TAG, "加载街景: $url")
        // Shown at once, so the bar is up before onPageStarted fires.
        binding.progressBar.visibility = View.VISIBLE
        binding.webView.loadUrl(url)
    }

    override fun onDestroy() {
        // Releases the WebView's resources before the activity goes away.
        binding.webView.destroy()
        super.onDestroy()
    }
}
