/*
 * Verifies what TelmefenApp.onCreate does with MapsInitializer. Privacy consent calls come first,
 * then a cached map key is applied at once when one exists. Finally a key fetched from the cloud
 * is cached under amap_key/current_key and applied. A Robolectric shadow replaces the three
 * MapsInitializer methods and appends each call as text to one shared list, which the tests
 * compare in order and clear after every test.
 */
package com.telmefen.telmefen.ui

import android.content.Context
import com.amap.api.maps.MapsInitializer
import com.telmefen.telmefen.TelmefenApp
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.service.CloudAPIService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog

/**
 * 应用启动（任务 1）：TelmefenApp.onCreate 设置隐私合规、立即应用缓存的 Key，再从云端取 Key 缓存并应用。
 * MapsInitializer 的调用由下面的影子类记下。
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppStartTest.RecordingMapsInitializer::class], instrumentedPackages = ["com.amap.api.maps"])
class AppStartTest {

    /** 记下 App 对 MapsInitializer 的调用 */
    @Implements(MapsInitializer::class)
    class RecordingMapsInitializer {
        companion object {
            /**
             * Lives in the companion object, so it outlives each test instance; tearDown must
             * clear it or calls from earlier tests would pile up.
             */
            val calls = mutableListOf<String>()

            @JvmStatic @Implementation
            fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
                calls += "privacyShow $isContains $isShow"
            }

            @JvmStatic @Implementation
            fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
                calls += "privacyAgree $isAgree"
            }

            @JvmStatic @Implementation
            fun setApiKey(key: String) {
                calls += "key $key"
            }
        }
    }

    private val app = RuntimeEnvironment.getApplication() as TelmefenApp
    private val calls = RecordingMapsInitializer.calls
    /**
     * A getter, so every read sees what the app has written to the preferences so far.
     */
    private val cachedKey get() = app.getSharedPreferences("amap_key", Context.MODE_PRIVATE).getString("current_key", null)
    private val cloudKeys = listOf("6f1c2a9e4b7d3058a1e9c4f2b6d80a37", "b4e07d91c3a25f68e2d1b97a0c4f53e8", "29d8f3b6a7c140e5d93b2f8a61e7c0d4")

    @After
    fun tearDown() {
        calls.clear()
        TestSupport.reset()
    }

    @Test
    fun firstStartSetsPrivacyThenFetchesCachesAndAppliesAKey() {
        // Robolectric 已按清单创建 App 并运行了 onCreate：隐私设置在前，还没有缓存的 Key；取 Key 的协程等主线程空闲时才运行
        assertEquals(listOf("privacyShow true true", "privacyAgree true"), calls)
        TestSupport.startCloud()
        // A third entry after the two privacy calls means the fetched key has been applied.
        TestSupport.waitUntil("key applied") { calls.size == 3 }
        val key = calls[2].removePrefix("key ")
        assertTrue(key in cloudKeys)
        assertEquals(key, cachedKey)
    }

    @Test
    fun laterStartAppliesCachedKeyAtOnceAndKeepsItWhenFetchFails() {
        app.getSharedPreferences("amap_key", Context.MODE_PRIVATE).edit().putString("current_key", "cached-key").commit()
        CloudAPIService.instance.baseUrl = "http://127.0.0.1:9" // 云端不可达
        // calls is cleared just before re-running onCreate, so the list holds only this start's
        // calls.
        TestSupport.reset()
        calls.clear()
        app.onCreate()
        assertEquals("key cached-key", calls.last())
        // Waits for two failure log lines from TelmefenApp, then checks that the cached key was
        // neither replaced nor removed.
        TestSupport.waitUntil("fetch failed") { ShadowLog.getLogsForTag("TelmefenApp").count { "云端获取失败" in it.msg } == 2 }
        assertEquals(listOf("privacyShow true true", "privacyAgree true", "key cached-key"), calls)
        assertEquals("cached-key", cachedKey)
    }
}
