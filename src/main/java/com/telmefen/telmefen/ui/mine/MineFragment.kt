/*
 * Shows the member profile held in the shared AppState and lets the user log in with a six-digit
 * code, refresh, log out, open help and view an about dialog. onCreateView inflates the binding.
 * onViewCreated then gets the AppState singleton, applies window insets, wires the click handlers
 * and starts LiveData observers that fill the profile views. Observers are tied to
 * viewLifecycleOwner, so they stop at onDestroyView. Coroutines run on the fragment's
 * lifecycleScope, which can outlive the view, so they check _binding before touching views.
 */
package com.telmefen.telmefen.ui.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.telmefen.telmefen.R
import com.telmefen.telmefen.databinding.FragmentMineBinding
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.ui.help.HelpActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.os.Bundle

class MineFragment : Fragment() {
    
    /**
     * Non-null only between onCreateView and onDestroyView. Code that can finish after the view is
     * gone checks this field directly.
     */
    private var _binding: FragmentMineBinding? = null
    /**
     * Throws a NullPointerException if read while _binding is null, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!
    
    /**
     * Assigned in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var appState: AppState
    
    // 返回回调
    private var onBack: (() -> Unit)? = null
    
    /**
     * Set by the host. If it is never set, the back button does nothing, because it is called
     * through a safe call.
     */
    fun setOnBackCallback(callback: () -> Unit) {
        onBack = callback
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        _binding = FragmentMineBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        appState = AppState.getInstance(requireContext())
        
        // 状态栏处理
        setupEdgeToEdge()
        
        setupViews()
        observeData()
    }
    
    private fun setupEdgeToEdge() {
        // Adds the system bar top inset as top padding on navBar. For example, a 24 px status bar
        // gives navBar a top padding of 24 px. The insets are returned unconsumed so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootContainer) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.navBar.updatePadding(top = insets.top)
            windowInsets
        }
    }
    
    private fun setupViews() {
        // 返回按钮
        binding.btnBack.setOnClickListener {
            onBack?.invoke()
        }
        
        // 刷新按钮
        binding.btnRefresh.setOnClickListener {
            refreshUserInfo()
        }
        
        // 微信登录按钮
        binding.btnWechatLogin.setOnClickListener {
            showLoginOptionsDialog()
        }
        
        // 退出登录按钮
        binding.btnLogout.setOnClickListener {
            showLogoutDialog()
        }
        
        // 帮助中心
        binding.btnHelp.setOnClickListener {
            showHelp()
        }
        
        // 关于
        binding.btnAbout.setOnClickListener {
            showAbout()
        }
        
        // 长按会员编号复制
        binding.tvUserId.setOnLongClickListener {
            val userId = appState.userId.value
            if (!userId.isNullOrEmpty()) {
                copyToClipboard(userId)
                showMessage("会员编号已复制")
            }
            true
        }
    }
    
    private fun observeData() {
        // 登录状态
        appState.isLoggedIn.observe(viewLifecycleOwner) { isLoggedIn ->
            updateLoginUI(isLoggedIn)
        }
        
        // 用户数据
        appState.userId.observe(viewLifecycleOwner) { userId ->
            binding.tvUserId.text = if (userId.isEmpty()) "未获取" else userId
        }
        
        // The colour literals are larger than Int.MAX_VALUE, so Kotlin types them as Long. toInt()
        // keeps the ARGB bit pattern that setTextColor expects: green for VIP, red otherwise.
        appState.isVIP.observe(viewLifecycleOwner) { isVIP ->
            binding.tvVipStatus.text = if (isVIP) "是" else "否"
            val color = if (isVIP) 0xFF52C41A.toInt() else 0xFFFF4D4F.toInt()
            binding.tvVipStatus.setTextColor(color)
        }
        
        // A null deadline shows "无". Otherwise the date goes through formatDate.
        appState.vipDeadline.observe(viewLifecycleOwner) { deadline ->
            binding.tvVipDeadline.text = if (deadline != null) {
                formatDate(deadline)
            } else {
                "无"
            }
        }
        
        // When the nickname is empty, the view is hidden with GONE, so the "未设置" text is set but
        // not visible.
        appState.nickname.observe(viewLifecycleOwner) { nickname ->
            binding.tvNickname.text = if (nickname.isEmpty()) "未设置" else nickname
            binding.tvNickname.visibility = if (nickname.isNotEmpty()) View.VISIBLE else View.GONE
        }
        
        // Glide.with(this) binds the request to the fragment's lifecycle. A failed or pending URL
        // load falls back to the default drawable. An empty URL loads that drawable directly, with
        // circleCrop so the shape stays the same.
        appState.avatarUrl.observe(viewLifecycleOwner) { avatarUrl ->
            if (avatarUrl.isNotEmpty()) {
                // 使用Glide加载头像图片
                com.bumptech.glide.Glide.with(this)
                    .load(avatarUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_default_avatar_watermelon)
                    .error(R.drawable.ic_default_avatar_watermelon)
                    .into(binding.ivAvatar)
            } else {
                // 使用默认图片
                com.bumptech.glide.Glide.with(this)
                    .load(R.drawable.ic_default_avatar_watermelon)
                    .circleCrop()
                    .into(binding.ivAvatar)
            }
        }
    }
    
    /**
     * Switches between the logged-in and not-logged-in layouts. The refresh and logout buttons
     * appear only in the logged-in state.
     */
    private fun updateLoginUI(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            binding.layoutLoggedIn.visibility = View.VISIBLE
            binding.layoutNotLoggedIn.visibility = View.GONE
            binding.btnLogout.visibility = View.VISIBLE
            binding.btnRefresh.visibility = View.VISIBLE
        } else {
            binding.layoutLoggedIn.visibility = View.GONE
            binding.layoutNotLoggedIn.visibility = View.VISIBLE
            binding.btnLogout.visibility = View.GONE
            binding.btnRefresh.visibility = View.GONE
        }
    }
    
    /**
     * The overlay is shown at once, before the coroutine starts. An exception from refreshUserInfo
     * becomes a toast, and the finally block hides the overlay on both success and failure.
     */
    private fun refreshUserInfo() {
        showLoadingWithText("正在获取会员数据...")
        
        lifecycleScope.launch {
            try {
                appState.refreshUserInfo()
            } catch (e: Exception) {
                showMessage("刷新失败：${e.message}")
            } finally {
                // The view may be gone if the user left while the refresh ran.
                if (_binding != null) hideLoading()
            }
        }
    }
    
    /**
     * The dialog cannot be cancelled by back or outside touch, so only Cancel or a successful
     * login closes it. The six EditTexts in etCodes each take one digit, in order.
     */
    private fun showLoginOptionsDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_login_options, null)
        
        val dialog = AlertDialog.Builder(requireContext(), R.style.RoundedDialogTheme)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // 初始化动态码输入框
        val etCodes = listOf(
            dialogView.findViewById<android.widget.EditText>(R.id.etCode1),
            dialogView.findViewById<android.widget.EditText>(R.id.etCode2),
            dialogView.findViewById<android.widget.EditText>(R.id.etCode3),
            dialogView.findViewById<android.widget.EditText>(R.id.etCode4),
            dialogView.findViewById<android.widget.EditText>(R.id.etCode5),
            dialogView.findViewById<android.widget.EditText>(R.id.etCode6)
        )
        
        val loadingOverlay = dialogView.findViewById<android.view.View>(R.id.loadingOverlay)
        val btnLogin = dialogView.findViewById<android.view.View>(R.id.btnLogin)
        val btnCancel = dialogView.findViewById<android.view.View>(R.id.btnCancel)
        
        // 设置输入框自动切换
        etCodes.forEachIndexed { index, editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                
                // Moves focus forward once a field holds one character. For example, typing "3" in
                // etCode2 (index 1) focuses etCode3. The last field (index 5) does not advance.
                override fun afterTextChanged(s: Editable?) {
                    if (s?.length == 1 && index < etCodes.size - 1) {
                        etCodes[index + 1].requestFocus()
                    }
                }
            })
            
            // 设置回退键处理
            editText.setOnKeyListener { _, keyCode, event ->
                if (keyCode == android.view.KeyEvent.KEYCODE_DEL && event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Handles only ACTION_DOWN, so each press moves back once. Backspace in an
                    // empty field focuses the previous field, clears it and consumes the key. For
                    // example, an empty etCode4 sends focus to etCode3 and clears it. Index 0 has
                    // no previous field.
                    if (editText.text.isEmpty() && index > 0) {
                        val prevEditText = etCodes[index - 1]
                        prevEditText.requestFocus()
                        prevEditText.text.clear()
                        return@setOnKeyListener true
                    }
                }
                false
            }
        }
        
        // 登录按钮点击
        btnLogin.setOnClickListener {
            // Joins all six fields, and only a length of exactly 6 is accepted. For example, "1",
            // "2", "", "4", "5", "6" joins to "12456", which has length 5 and is rejected.
            val code = etCodes.joinToString("") { it.text.toString() }
            if (code.length != 6) {
                showMessage("请输入完整的6位动态码")
                return@setOnClickListener
            }
            
            // 显示局部加载动画
            loadingOverlay.visibility = android.view.View.VISIBLE
            
            // 执行登录
            lifecycleScope.launch {
                // Suspends until loginWithCode returns a Result. The dialog's own views are used
                // afterwards, but the binding check keeps binding.root from being read after the
                // fragment's view is destroyed.
                val result = appState.loginWithCode(code)
                // The view may be gone if the user left while the code was checked.
                if (_binding == null) return@launch
                
                // On success, the toast shows, 500 ms pass and the dialog closes. On failure, the
                // overlay is hidden, all six fields are cleared, focus returns to the first field
                // and haptic feedback fires on the fragment root.
                result.fold(
                    onSuccess = {
                        showMessage("会员数据获取成功")
                        delay(500) // 延迟一下让用户看到登录成功提示
                        dialog.dismiss()
                    },
                    onFailure = {
                        loadingOverlay.visibility = android.view.View.GONE
                        showMessage("动态码错误，请重新输入")
                        
                        // 清空输入框并震动提示
                        etCodes.forEach { it.text.clear() }
                        etCodes[0].requestFocus()
                        
                        // 触发震动
                        binding.root.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
                    }
                )
            }
        }
        
        // 取消按钮
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        // Focus is requested after show() so the first field is focused once the dialog's window
        // exists.
        dialog.show()
        
        // 自动聚焦第一个输入框
        etCodes[0].requestFocus()
    }


    
    /**
     * Reuses the generic confirm layout with the title, message and a red confirm button set in
     * code. This method changes no fragment views itself; it dismisses the dialog and then calls
     * appState.logout().
     */
    private fun showLogoutDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_confirm, null)
        
        val dialog = AlertDialog.Builder(requireContext(), R.style.RoundedDialogTheme)
            .setView(dialogView)
            .create()
        
        dialogView.findViewById<TextView>(R.id.tvTitle).text = "退出登录"
        dialogView.findViewById<TextView>(R.id.tvMessage).text = "确定要退出登录吗？"
        
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)
        btnConfirm.text = "退出"
        btnConfirm.setBackgroundResource(R.drawable.bg_dialog_button_danger)
        
        dialogView.findViewById<View>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        
        // This looks up the same view as btnConfirm above.
        dialogView.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            appState.logout()
        }
        
        dialog.show()
    }
    
    private fun showHelp() {
        val intent = Intent(requireContext(), HelpActivity::class.java)
        startActivity(intent)
    }
    
    private fun showAbout() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_about, null)
        
        val dialog = AlertDialog.Builder(requireContext(), R.style.RoundedDialogTheme)
            .setView(dialogView)
            .create()
        
        dialogView.findViewById<View>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }
        
        // 长按二维码保存图片
        dialogView.findViewById<View>(R.id.ivQrCode).setOnLongClickListener {
            saveQrCodeToGallery()
            true
        }
        
        dialog.show()
    }
    
    /**
     * Decodes the bundled QR drawable and inserts it with MediaStore.Images.Media.insertImage.
     * That call returns the new image's URI string, or null when the insert fails; the null case
     * shows a storage-permission hint. Thrown exceptions become a toast with their message.
     */
    private fun saveQrCodeToGallery() {
        try {
            // 加载二维码图片
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.wechat_qrcode)
            
            // 保存到相册
            val savedUri = MediaStore.Images.Media.insertImage(
                requireContext().contentResolver,
                bitmap,
                "客服微信二维码",
                "扫描添加客服微信"
            )
            
            if (savedUri != null) {
                showMessage("图片已保存到相册")
            } else {
                showMessage("保存失败，请检查存储权限")
            }
        } catch (e: Exception) {
            showMessage("保存失败：${e.message}")
        }
    }
    
    private fun formatDate(date: Date): String {
        // M and d are single letters, so month 3, day 7 prints as "3月7日" with no zero padding.
        val format = SimpleDateFormat("yyyy年M月d日", Locale.getDefault())
        return format.format(date)
    }
    
    private fun copyToClipboard(text: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("会员编号", text)
        clipboard.setPrimaryClip(clip)
    }
    
    /**
     * Uses requireContext, so calling it while the fragment is detached throws
     * IllegalStateException.
     */
    internal fun showMessage(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
    
    private fun showLoadingWithText(text: String) {
        binding.tvLoadingText.text = text
        binding.loadingOverlay.visibility = View.VISIBLE
    }
    
    private fun hideLoading() {
        binding.loadingOverlay.visibility = View.GONE
        // Resets the overlay text to the default, so a later caller that only sets visibility does
        // not show a stale message.
        binding.tvLoadingText.text = "正在处理..."
    }
    
    /**
     * 解析会员到期时间
     * 支持：ISO 8601字符串、时间戳(Number)、日期对象(Map with $date)
     */
    internal fun parseVipDeadline(value: Any?): Date? {
        // Strings are tried against two patterns. Text like "...T08:30:00.000Z" matches the first;
        // without ".000" the first parse throws and the pattern without milliseconds is used. Any
        // other string gives null. The Z is a quoted literal, so the formatter's zone is set to
        // UTC to read the time as UTC. A Number is taken as epoch milliseconds.
        return when (value) {
            is String -> {
                // ISO 8601格式字符串
                try {
                    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                    format.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    format.parse(value)
                } catch (e: Exception) {
                    // 尝试其他格式
                    try {
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                        format.timeZone = java.util.TimeZone.getTimeZone("UTC")
                        format.parse(value)
                    } catch (e2: Exception) {
                        null
                    }
                }
            }
            is Number -> {
                // 时间戳（毫秒）
                Date(value.toLong())
            }
            is Map<*, *> -> {
                // 日期对象：{"$date": 时间戳}
                val timestamp = value["\$date"] as? Number
                // "\$date" is escaped so it is not read as a string template. A missing key or a
                // non-Number value gives null.
                timestamp?.let { Date(it.toLong()) }
            }
            else -> null
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references. Pending coroutines see null here and skip their view updates.
        _binding = null
    }
}
