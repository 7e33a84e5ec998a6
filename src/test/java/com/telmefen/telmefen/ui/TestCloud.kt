/*
 * A loopback HTTP proxy and screen helpers shared by the UI tests. start boots the local cloud
 * server through TestSupport and notes its base URL. It then opens an HttpServer that logs each
 * request path, may block on a latch, and replies with a canned answer or forwards the body
 * upstream, and last it repoints CloudAPIService at itself. Tests read calls through count and
 * write answers and gates before acting, and stop closes both servers. launchMain, leaveWhileHeld
 * and the dialog text helpers build on this for activity-level checks.
 */
package com.telmefen.telmefen.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cloud.CloudServer
import com.sun.net.httpserver.HttpServer
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.service.CloudAPIService
import com.telmefen.telmefen.ui.main.MainActivity
import com.telmefen.telmefen.ui.map.MapMainFragment
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 界面测试用的本机服务器：把请求转发给 stubs/cloud 的替代服务器，记下调用过的接口，
 * 并可替换个别接口的回答（新版本、审核模式、更多探头），不必改动数据文件。
 */
object TestCloud {
    /** 按顺序记录的接口名 */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** 接口名 -> 替换的 JSON 回答 */
    val answers = mutableMapOf<String, String>()
    /** 接口名 -> 回答前等待的闩（用来看加载中的界面） */
    val gates = mutableMapOf<String, CountDownLatch>()
    private var server: HttpServer? = null

    fun start() {
        TestSupport.startCloud()
        // Read before baseUrl is overwritten below; otherwise forwarding would send requests back
        // to this proxy.
        val upstream = CloudAPIService.instance.baseUrl
        // A server left from an earlier start is stopped, so only one proxy listens.
        server?.stop(0)
        calls.clear()
        answers.clear()
        gates.clear()
        // Port 0 lets the system pick a free port, read back from address.port; backlog 0 takes
        // the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path.trimStart('/')
                val body = exchange.requestBody.readBytes()
                calls += path
                // A gated path waits up to 10 seconds and then goes on even if the latch was never
                // released, so a forgotten gate slows a test instead of hanging it.
                gates[path]?.await(10, TimeUnit.SECONDS)
                // An overridden answer always comes back as 200; otherwise the upstream status and
                // body pass through, error codes included.
                val (code, out) = answers[path]?.let { 200 to it.toByteArray() } ?: forward("$upstream/$path", body)
                exchange.sendResponseHeaders(code, out.size.toLong())
                exchange.responseBody.use { it.write(out) }
            }
            start()
        }
        // Repointed only after the server is listening, so the app's first request finds it ready.
        CloudAPIService.instance.baseUrl = "http://127.0.0.1:${server!!.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
        CloudServer.stop()
    }

    fun count(path: String) = calls.count { it == path }

    private fun forward(url: String, body: ByteArray): Pair<Int, ByteArray> {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body) }
        val code = conn.responseCode
        // HttpURLConnection throws from inputStream for codes of 400 and above, so the error
        // stream is read for those.
        return code to (if (code < 400) conn.inputStream else conn.errorStream).use { it.readBytes() }
    }
}

/** 启动器：MainActivity 建好并等到探头加载结束（地图页在 "map" 标签下）。 */
fun launchMain(): ActivityController<MainActivity> {
    // setup() drives the activity through create, start and resume and makes it visible.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val state = AppState.getInstance(controller.get())
    // Requires loading to have finished with data present, not just to have started.
    TestSupport.waitUntil("camera data") { state.isCameraDataLoaded.value == true && state.isCameraDataLoading.value == false }
    return controller
}

/**
 * Holds [path] at the cloud while [start] sends it and returns the screen to leave. Once the request
 * has arrived, that screen is destroyed and the answer let through. Returns what crashed after.
 */
fun leaveWhileHeld(path: String, start: () -> ActivityController<*>): List<Throwable> {
    val gate = CountDownLatch(1)
    TestCloud.gates[path] = gate
    // The count taken before start lets the wait below see this screen's request even if the path
    // was called earlier.
    val sent = TestCloud.count(path)
    val controller = start()
    TestSupport.waitUntil("$path sent") { TestCloud.count(path) > sent }
    return TestSupport.crashes {
        // The screen is destroyed while the proxy still holds the request, then countDown lets the
        // reply reach it; idle(2000) lets its callbacks run inside crashes so any failure is
        // collected.
        controller.pause().stop().destroy()
        gate.countDown()
        TestSupport.idle(2000)
    }
}

val ActivityController<MainActivity>.map get() = get().supportFragmentManager.findFragmentByTag("map") as MapMainFragment

/** 正在显示的对话框 */
fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

/** 对话框里的全部文字 */
fun Dialog.texts(): List<String> = window!!.decorView.texts()

/**
 * Depth first in child order; any TextView, EditText and Button included, gives its text, and
 * other leaf views add nothing.
 */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
