/*
 * Sets up the map SDK at process start: privacy consent is recorded first, then the key manager is
 * initialized synchronously, and a cloud refresh of the key list runs afterwards in a
 * main-dispatcher coroutine so startup does not wait for it.
 */
package com.telmefen.telmefen

import android.app.Application
import android.util.Log

import com.amap.api.maps.MapsInitializer
import com.telmefen.telmefen.service.AMapKeyManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application 类
 * 用于在应用启动时初始化高德地图服务
 * 先初始化 Key 管理器，同时在后台拉取云端的 Key 列表
 */
class TelmefenApp : Application() {
    
    // 应用级别的协程作用域
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    override fun onCreate() {
        super.onCreate()
        // 初始化高德地图
        initAMap()
    }
    
    private fun initAMap() {
        // 1. 隐私合规设置
        MapsInitializer.updatePrivacyShow(this, true, true)
        MapsInitializer.updatePrivacyAgree(this, true)
        
        // 2. 初始化 AMapKeyManager
        val keyManager = AMapKeyManager.getInstance(this)
        // Runs before the launch below, so the manager is ready before the background fetch starts
        // and can fall back to the cached key.
        keyManager.initialize()
        
        // 3. 后台异步拉取云端的 Key 列表（不阻塞启动）
        applicationScope.launch {
            Log.d("TelmefenApp", "冷启动：从云端获取高德 Key 列表...")
            // A false result only logs a warning and nothing retries; SupervisorJob keeps one
            // failed child from cancelling the scope.
            val success = keyManager.fetchAndUpdateKey()
            if (success) {
                Log.d("TelmefenApp", "✅ 已从云端随机选择新的高德 Key")
            } else {
                Log.w("TelmefenApp", "⚠️ 云端获取失败，继续使用缓存的 Key")
            }
        }
    }
}
