package com.telmefen.telmefen

import android.os.Looper
import cloud.CloudServer
import com.amap.api.navi.AMapNavi
import com.google.gson.JsonObject
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.service.AMapKeyManager
import com.telmefen.telmefen.service.AMapNaviService
import com.telmefen.telmefen.service.CloudAPIService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * 测试共用：替代云端服务器、单例清理、推进主线程。
 * Robolectric keeps one class loader for a test class, so the app's singletons are cleared after each test.
 */
object TestSupport {

    /** Starts stubs/cloud with fresh data and points CloudAPIService at it. */
    fun startCloud() {
        CloudServer.stop()
        CloudAPIService.instance.baseUrl = CloudServer.start()
    }

    fun reset() {
        CloudServer.stop()
        AMapNavi.destroy()
        listOf(AppState::class.java to "sharedInstance", AMapNaviService::class.java to "cachedInstance",
            AMapKeyManager::class.java to "sharedInstance").forEach { (cls, field) ->
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * 测试专用：让替代服务器数据里的 [unionid] 用户成为会员直到 [deadlineMillis]。
     * Membership is a purchase: only test code makes a user VIP, by editing the server's loaded data.
     */
    fun makeVip(unionid: String, deadlineMillis: Long) {
        val data = CloudServer::class.java.getDeclaredField("data").apply { isAccessible = true }.get(null) as JsonObject
        synchronized(CloudServer::class.java) {
            data.getAsJsonArray("users").map { it.asJsonObject }.first { it.get("unionid").asString == unionid }
                .addProperty("vipDeadline", deadlineMillis)
        }
    }

    /** Runs the main looper for [ms] of its time, letting IO threads land their results. */
    fun idle(ms: Long = 200) {
        repeat((ms / 20).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** Runs a suspend call on the main dispatcher, as the screens do, idling the main looper until it ends. */
    fun <T> onMain(block: suspend () -> T): T {
        val call = MainScope().async { block() }
        waitUntil("main-thread call") { call.isCompleted }
        return runBlocking { call.await() }
    }

    /** Runs [block] and returns what the main thread threw that nothing caught: a crash on a device. */
    fun crashes(block: () -> Unit): List<Throwable> {
        val seen = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> seen += e }
        try {
            block()
        } finally {
            thread.uncaughtExceptionHandler = before
        }
        return seen
    }

    fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            idle(40)
        }
    }
}
