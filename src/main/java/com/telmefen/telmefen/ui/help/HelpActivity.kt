/*
 * Shows a fixed help page in a WebView, with the same window, inset and progress handling as the
 * street-view screen. It reads no intent extras and does not turn on JavaScript. onCreate sets up
 * the transparent bars, toolbar padding and back button, then setupWebView loads the page
 * constant. onPageStarted and onPageFinished show and hide the progress bar, onProgressChanged
 * fills it in between, and onDestroy destroys the WebView.
 */
package com.telmefen.telmefen.ui.help

import android.graphics.Color
import android.graphics.Bitmap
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
import com.telmefen.telmefen.databinding.ActivityHelpBinding

/**
 * 帮助中心页面
 * 用 WebView 展示帮助页面
 */
class HelpActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "HelpActivity"

        /**
         * 帮助页面地址，与街景页面、监控图片同在 media.example 上
         */
        private const val HELP_URL = "https://media.example/help.html"
    }

    private lateinit var binding: ActivityHelpBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHelpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupImmersiveStatusBar()
        setupEdgeToEdge()
        setupToolbar()
        setupWebView()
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

            // The padding is built from the captured original each time: a 10 px original and a 24
            // px inset always give 34 px.
            toolbar.updatePadding(top = insets.top + originalTopPadding)
            // The page ends above the navigation bar.
            view.updatePadding(bottom = insets.bottom)

            windowInsets
        }
    }

    private fun setupToolbar() {
        binding.btnBack.setOnClickListener {
            finish()
        }
    }

    private fun setupWebView() {
        // Registered before loadUrl so that the first load's callbacks arrive here.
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
                // newProgress runs from 0 to 100, the ProgressBar default maximum.
                binding.progressBar.progress = newProgress
            }
        }

        Log.d(TAG, "加载帮助页面: $HELP_URL")
        // Shown at once, so the bar is visible before onPageStarted fires.
        binding.progressBar.visibility = View.VISIBLE
        binding.webView.loadUrl(HELP_URL)
    }

    override fun onDestroy() {
        // Releases the WebView's resources before the activity goes away.
        binding.webView.destroy()
        super.onDestroy()
    }
}
