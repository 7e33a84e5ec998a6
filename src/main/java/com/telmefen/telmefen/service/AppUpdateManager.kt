/*
 * Checks a remote version against the installed one, offers an update dialog, downloads the APK
 * through the system DownloadManager and hands it to the package installer. Control runs from
 * checkUpdate to handleUpdateResult to showUpdateDialog to startDownload. startDownload enqueues
 * the download, registers a completion receiver and shows a progress dialog, and the receiver then
 * calls installApk. The fields progressDialog, downloadReceiver and downloadId carry state between
 * these steps. cleanup unregisters a pending receiver and closes the progress dialog when the
 * activity is torn down.
 */
package com.telmefen.telmefen.service

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.telmefen.telmefen.R
import com.telmefen.telmefen.model.AppUpdateResult

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用自动更新管理器
 * 
 * 功能：
 * 1. 检查云端版本
 * 2. 下载 APK
 * 3. 提示安装
 */
class AppUpdateManager(private val activity: Activity) {

    /**
     * Set by showDownloadProgress and dismissed when the matching download completes or when
     * cleanup runs.
     */
    private var progressDialog: Dialog? = null
    /**
     * Non-null only while a download is awaited; the receiver clears it after it handles its own
     * download.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Stays -1 until enqueue returns an id; completion broadcasts for other downloads are ignored
     * by comparing against it.
     */
    private var downloadId: Long = -1

    /**
     * 检查更新
     * @param showNoUpdateToast 是否在没有更新时显示提示
     */
    fun checkUpdate(scope: CoroutineScope, showNoUpdateToast: Boolean = false) {
        // The check runs on whatever dispatcher the given scope uses; every UI touch below
        // switches to Main first.
        scope.launch {
            try {
                val updateInfo = CloudAPIService.getInstance().checkAppUpdate()
                withContext(Dispatchers.Main) {
                    // A null result counts as a failed check, and the toast shows only when the
                    // caller asked for feedback.
                    if (updateInfo != null) {
                        handleUpdateResult(updateInfo, showNoUpdateToast)
                    } else {
                        if (showNoUpdateToast) {
                            Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors stay silent unless showNoUpdateToast is set, so a background check does
                // not disturb the user.
                withContext(Dispatchers.Main) {
                    if (showNoUpdateToast) {
                        Toast.makeText(activity, "检查更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun handleUpdateResult(updateInfo: AppUpdateResult, showNoUpdateToast: Boolean) {
        // 检查是否有新版本
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val currentVersion = packageInfo.versionName
        // The comparison uses the numeric version code, not versionName; PackageInfoCompat returns
        // it as a long on every API level.
        val currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo)

        Log.d("AppUpdate", "当前版本: $currentVersion ($currentVersionCode), 最新版本: ${updateInfo.version} (${updateInfo.versionCode})")

        // With installed code 12, a remote code of 13 shows the dialog, while a remote code of 12
        // or lower counts as up to date.
        if (updateInfo.versionCode > currentVersionCode) {
            showUpdateDialog(updateInfo)
        } else {
            if (showNoUpdateToast) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showUpdateDialog(updateInfo: AppUpdateResult) {
        val dialog = Dialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null)
        dialog.setContentView(view)

        // 设置 Dialog 窗口属性
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val screenWidth = activity.resources.displayMetrics.widthPixels
            // For example, a screen 1080 px wide gives a dialog 918 px wide.
            val dialogWidth = (screenWidth * 0.85).toInt()
            setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // 设置内容
        view.findViewById<TextView>(R.id.tvVersion).text = "v${updateInfo.version}"
        // Falls back to generic log text when the server sends no update log.
        view.findViewById<TextView>(R.id.tvUpdateLog).text = 
            updateInfo.updateLog ?: "1. 优化用户体验\n2. 修复已知问题"

        // 稍后按钮
        val btnLater = view.findViewById<TextView>(R.id.btnLater)
        // For a forced update the later button is hidden, and setCancelable(false) below blocks
        // back and outside taps, so update is the only way out.
        if (updateInfo.forceUpdate) {
            btnLater.visibility = View.GONE
        } else {
            btnLater.setOnClickListener { dialog.dismiss() }
        }

        // 立即更新按钮
        view.findViewById<TextView>(R.id.btnUpdate).setOnClickListener {
            dialog.dismiss()
            startDownload(updateInfo.downloadUrl)
        }

        dialog.setCancelable(!updateInfo.forceUpdate)
        dialog.show()
    }

    private fun startDownload(downloadUrl: String) {
        try {
            // 删除旧文件
            val apkFile = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "telmefen_update.apk")
            if (apkFile.exists()) {
                apkFile.delete()
            }

            // 创建下载请求
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle("躲猫猫")
                .setDescription("正在下载新版本...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    activity,
                    android.os.Environment.DIRECTORY_DOWNLOADS,
                    "telmefen_update.apk"
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once with an id, which the completion receiver matches against.
            downloadId = downloadManager.enqueue(request)

            // 监听下载完成
            registerDownloadReceiver()

            // 显示进度
            showDownloadProgress()
            Toast.makeText(activity, "开始下载...", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Log.e("AppUpdate", "下载失败: ${e.message}")
            Toast.makeText(activity, "下载失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun registerDownloadReceiver() {
        // Any earlier receiver is removed first so repeated downloads do not stack listeners.
        downloadReceiver?.let { activity.unregisterReceiver(it) }
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A missing intent or extra yields -1, which does not match an enqueued id.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1L
                if (id == downloadId) {
                    progressDialog?.dismiss()
                    // The receiver fires once: it unregisters itself and clears the field, so
                    // cleanup will not unregister it again.
                    activity.unregisterReceiver(this)
                    downloadReceiver = null
                    installApk()
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Android 13 and later require an explicit export flag, and the system's download-complete
        // broadcast still reaches a non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(downloadReceiver, filter)
        }
    }

    private fun showDownloadProgress() {
        val dialog = Dialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_download_progress, null)
        dialog.setContentView(view)

        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            val screenWidth = activity.resources.displayMetrics.widthPixels
            setLayout((screenWidth * 0.85).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // The user cannot dismiss this dialog; only the completion receiver or cleanup closes it.
        dialog.setCancelable(false)
        dialog.show()
        progressDialog = dialog
    }

    private fun installApk() {
        try {
            val apkFile = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "telmefen_update.apk")
            // A completion broadcast does not guarantee a file, so a missing file is reported
            // instead of launching the installer.
            if (!apkFile.exists()) {
                Toast.makeText(activity, "安装文件不存在", Toast.LENGTH_SHORT).show()
                return
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK together with the read grant lets the installer open the content URI.
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // The authority must match a FileProvider declared as packageName.fileprovider with a
            // path that covers this Downloads directory; otherwise getUriForFile throws, and the
            // catch below reports it.
            val apkUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")

            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AppUpdate", "安装失败: ${e.message}")
            Toast.makeText(activity, "安装失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        try {
            // Unregistering a receiver that is not registered throws. That exception is swallowed
            // so the dialog is still dismissed.
            downloadReceiver?.let { activity.unregisterReceiver(it) }
        } catch (e: Exception) {
            // Ignore
        }
        progressDialog?.dismiss()
    }
}
