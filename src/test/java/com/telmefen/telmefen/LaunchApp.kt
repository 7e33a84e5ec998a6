/*
 * Launches MainActivity under Robolectric against the local cloud server from CloudServer, runs
 * the main looper for a while, and then reports what is on screen. It prints the visible texts,
 * the map fragment's camera markers and an indented view tree, and it writes a PNG of the window
 * with any open dialogs drawn over it. The single test must stop by tearing down the activity and
 * then the server. printTexts and dump are the two recursive walkers it uses for output.
 */
package com.telmefen.telmefen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cloud.CloudServer
import com.telmefen.telmefen.service.CloudAPIService
import com.telmefen.telmefen.ui.main.MainActivity
import com.telmefen.telmefen.ui.map.MapMainFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * 启动应用：在 Robolectric 中启动 TelmefenApp 与 MainActivity，云端由 stubs/cloud 的替代服务器提供。
 * 不在 surefire 默认的测试范围内；用 `mvn -B test -Dtest=LaunchApp` 运行。
 * 打印屏幕上的文字与视图树，并把截图写到 target/screenshots/launch.png。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        // The application's key fetch runs on the main looper, so the address is in place before it runs
        CloudAPIService.instance.baseUrl = CloudServer.start()
        // setup() drives create, start and resume, so the view hierarchy exists once it returns.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // 150 rounds of 20 ms looper time plus 10 ms of real sleep give about 3 s of main-looper
        // time and 1.5 s of wall time, so IO threads can post their results before anything is
        // read.
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }

        val root = activity.window.decorView
        // Only dialogs still showing are kept, and each one has its own decor view, separate from
        // the activity's.
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        println("== 屏幕上的文字 ==")
        (listOf(root) + dialogs.map { it.window!!.decorView }).forEach { printTexts(it) }
        // If no fragment is tagged "map", the cast of null throws, so the run fails here rather
        // than printing an empty marker list.
        val map = activity.supportFragmentManager.findFragmentByTag("map") as MapMainFragment
        println("== 地图上的探头标记 (${map.cameraMarkers.size}) ==")
        map.cameraMarkers.forEach { println("${it.title}  ${it.position.latitude},${it.position.longitude}") }
        println("== 视图树 ==")
        dump(root, 0)
        dialogs.forEach { println("-- 对话框 --"); dump(it.window!!.decorView, 0) }

        // The bitmap takes the decor view's laid-out size, so any part of a dialog drawn outside
        // that area is clipped.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialogs.forEach { it.window!!.decorView.draw(canvas) }
        // mkdirs creates the folder when it is missing, and the relative path resolves against the
        // working directory.
        val out = File("target/screenshots/launch.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图: ${out.absolutePath}")
        controller.pause().stop().destroy()
        CloudServer.stop()
    }

    /**
     * A view that is not shown, because it or an ancestor is hidden, is skipped with its whole
     * subtree, so only visible text prints.
     */
    private fun printTexts(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }

    /**
     * Only GONE views are skipped, so INVISIBLE views still appear in the tree. An id with no
     * resource entry name comes out null through runCatching and is left out. Each depth level
     * adds two spaces of indent.
     */
    private fun dump(v: View, depth: Int) {
        if (v.visibility == View.GONE) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = (v as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
