/*
 * Keeps one Amap API key in private preferences and hands it to MapsInitializer. initialize
 * applies whatever key an earlier fetch stored, while fetchAndUpdateKey asks CloudAPIService for
 * the key list, picks one, stores it and applies it; both paths end in applyKey. The stored value
 * under KEY_CURRENT is the only state they share, so on a first run with an empty store,
 * initialize applies nothing until a fetch succeeds.
 */
package com.telmefen.telmefen.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.amap.api.maps.MapsInitializer

/**
 * 高德 Key 管理器（单例）
 * 启动时先应用本地缓存的 Key，再从云端拉取 Key 列表随机选一个，缓存并应用
 */
class AMapKeyManager private constructor(context: Context) {

    companion object {
        private const val TAG = "AMapKeyManager"
        private const val KEY_CURRENT = "current_key"

        @Volatile
        private var sharedInstance: AMapKeyManager? = null

        fun getInstance(context: Context): AMapKeyManager {
            // Double-checked locking over the volatile field builds at most one manager; it keeps
            // only the application context, so passing an Activity does not keep that Activity
            // referenced.
            return sharedInstance ?: synchronized(this) {
                if (sharedInstance == null) {
                    sharedInstance = AMapKeyManager(context.applicationContext)
                }
                sharedInstance!!
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("amap_key", Context.MODE_PRIVATE)

    /**
     * 立即应用缓存的 Key；没有缓存时什么也不做
     */
    fun initialize() {
        val cachedKey = prefs.getString(KEY_CURRENT, null)
        // An empty stored string counts the same as no key.
        if (cachedKey.isNullOrEmpty()) {
            Log.d(TAG, "没有缓存的 Key")
            return
        }
        applyKey(cachedKey)
    }

    /**
     * 从云端拉取 Key 列表，随机选一个缓存并应用
     * @return 成功为 true；请求失败或列表为空为 false（继续使用缓存的 Key）
     */
    suspend fun fetchAndUpdateKey(): Boolean {
        return try {
            val result = CloudAPIService.instance.getAMapKeys()
            // Returning here skips the write, so the key already stored and applied stays in
            // force.
            if (!result.success || result.keys.isEmpty()) {
                Log.w(TAG, "云端 Key 列表为空")
                return false
            }
            val key = result.keys.random()
            // Stored before applying, so the next initialize reuses this same key.
            prefs.edit().putString(KEY_CURRENT, key).apply()
            applyKey(key)
            true
        } catch (e: Exception) {
            // Every exception, network or parsing, from the service call is turned into false
            // here.
            Log.e(TAG, "获取 Key 列表失败: ${e.message}")
            false
        }
    }

    private fun applyKey(key: String) {
        MapsInitializer.setApiKey(key)
        // Only the first six characters reach the log.
        Log.d(TAG, "已应用高德 Key: ${key.take(6)}...")
    }
}
