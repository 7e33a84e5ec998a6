/*
 * Robolectric tests of the mine page opened from the map. The long test walks one session in
 * order, each step needing the one before: code login, the member fields it shows, copying the
 * member number, a refresh after the account is made a member, the help and about entries, and
 * logout through a confirm dialog. The other two tests check two things. Leaving the app while a
 * login or refresh request is held must raise nothing. The code dialog must turn away a short or
 * wrong code and keep the user logged out.
 */
package com.telmefen.telmefen.ui.mine

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.telmefen.telmefen.R
import com.telmefen.telmefen.TestSupport
import com.telmefen.telmefen.model.AppState
import com.telmefen.telmefen.ui.*
import com.telmefen.telmefen.ui.help.HelpActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

/**
 * 任务 13（“我的”页）：登录状态、会员编号长按复制、会员与到期、昵称、刷新、动态码登录、退出确认、帮助、关于。
 */
@RunWith(RobolectricTestRunner::class)
class MineJobTest {

    @After
    fun tearDown() = TestSupport.reset()

    private fun visible(mine: MineFragment, id: Int) = mine.view(id).visibility == View.VISIBLE

    @Test
    fun minePageLogsInShowsTheMemberAndLogsOut() {
        val activity = launch()
        activity.map().click(R.id.btnMine)
        val mine = activity.mine()
        assertTrue(mine.isVisible)
        assertTrue(visible(mine, R.id.layoutNotLoggedIn))
        assertFalse(visible(mine, R.id.layoutLoggedIn) || visible(mine, R.id.btnLogout) || visible(mine, R.id.btnRefresh))

        mine.click(R.id.btnWechatLogin)
        val login = dialog(R.id.etCode1)
        login.enterCode("615083")
        login.click(R.id.btnLogin)
        // The dialog closes only after the code has been checked, so the test polls for the
        // dismissal rather than asserting at once.
        TestSupport.waitUntil("login") { !login.isShowing }
        assertEquals("会员数据获取成功", toast())
        assertTrue(visible(mine, R.id.layoutLoggedIn) && visible(mine, R.id.btnLogout) && visible(mine, R.id.btnRefresh))
        assertFalse(visible(mine, R.id.layoutNotLoggedIn))
        // Code 615083 logs in the user shown as 100003, who is not yet a member, so status reads 否
        // and the deadline 无.
        assertEquals("100003", mine.text(R.id.tvUserId))
        assertEquals("王五", mine.text(R.id.tvNickname))
        assertEquals("否", mine.text(R.id.tvVipStatus))
        assertEquals("无", mine.text(R.id.tvVipDeadline))

        mine.view(R.id.tvUserId).performLongClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("100003", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("会员编号已复制", toast())

        // 刷新：服务器上成为会员后显示“是”与到期日
        makeVip("union_100003", Instant.parse("2030-06-15T12:00:00Z").toEpochMilli())
        mine.click(R.id.btnRefresh)
        // The loading overlay marks the refresh; once it is gone the new status and deadline are
        // read, and the overlay text is still its default.
        TestSupport.waitUntil("refresh") { !visible(mine, R.id.loadingOverlay) }
        assertEquals("是", mine.text(R.id.tvVipStatus))
        assertEquals("2030年6月15日", mine.text(R.id.tvVipDeadline))
        assertEquals("正在处理...", mine.text(R.id.tvLoadingText))

        mine.click(R.id.btnHelp)
        assertEquals(HelpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        mine.click(R.id.btnAbout)
        val about = dialog(R.id.ivQrCode)
        // 长按二维码存入相册；Robolectric 没有 MediaStore 的提供者，insertImage 得 null，走代码的失败提示
        about.findViewById<View>(R.id.ivQrCode).performLongClick()
        assertEquals("保存失败，请检查存储权限", toast())
        about.click(R.id.btnClose)
        assertFalse(about.isShowing)

        // 退出登录：取消不变，确认后回到未登录
        mine.click(R.id.btnLogout)
        val confirm = dialog(R.id.tvMessage)
        assertEquals("确定要退出登录吗？", confirm.text(R.id.tvMessage))
        // Cancel leaves the login untouched; only a second logout confirmed with btnConfirm clears
        // it and brings back the not-logged-in layout with the placeholder id.
        confirm.click(R.id.btnCancel)
        assertEquals(true, appState(activity).isLoggedIn.value)
        mine.click(R.id.btnLogout)
        dialog(R.id.tvMessage).click(R.id.btnConfirm)
        assertEquals(false, appState(activity).isLoggedIn.value)
        assertTrue(visible(mine, R.id.layoutNotLoggedIn))
        assertEquals("未获取", mine.text(R.id.tvUserId))

        mine.click(R.id.btnBack)
        assertTrue(activity.map().isVisible)
    }

    /** Gates [path], taps [button] on the mine page, leaves the app once the request is sent; returns what crashed after. */
    private fun leaveWhile(path: String, button: (MineFragment) -> Unit): List<Throwable> {
        val controller = launchMain()
        controller.get().map().click(R.id.btnMine)
        // The block presses the button and hands back the same controller, which leaveWhileHeld
        // uses to leave the app once the request for path goes out.
        return leaveWhileHeld(path) { controller.also { button(it.get().mine()) } }
    }

    @Test
    fun leavingWhileALoginOrRefreshRunsIsNoCrash() {
        TestCloud.start()
        // The refresh round logs in without the dialog and then holds getUserInfo; the logout
        // through the shared AppState lets the second round start logged out and open the code
        // dialog.
        assertEquals(emptyList<Throwable>(), leaveWhile("getUserInfo") { mine ->
            login(mine.requireActivity())
            mine.view(R.id.btnRefresh).performClick()
        })
        AppState.getInstance(RuntimeEnvironment.getApplication()).logout()
        assertEquals(emptyList<Throwable>(), leaveWhile("verifyLoginCode") { mine ->
            mine.click(R.id.btnWechatLogin)
            dialog(R.id.etCode1).apply { enterCode("615083") }.findViewById<View>(R.id.btnLogin).performClick()
        })
        TestCloud.stop()
    }

    @Test
    fun mineCodeDialogRejectsIncompleteAndWrongCodes() {
        val activity = launch()
        activity.map().click(R.id.btnMine)
        activity.mine().click(R.id.btnWechatLogin)
        val login = dialog(R.id.etCode1)
        login.enterCode("61508")
        login.click(R.id.btnLogin)
        // A five-digit code is refused on the spot with a toast, so no wait is needed; a full but
        // wrong code goes out as a request and its answer is awaited.
        assertEquals("请输入完整的6位动态码", toast())
        login.enterCode("999999")
        login.click(R.id.btnLogin)
        TestSupport.waitUntil("wrong code") { toast() == "动态码错误，请重新输入" }
        assertTrue(login.isShowing)
        // After a wrong code the boxes are cleared, focus returns to the first box and the loading
        // overlay is gone, so the user can retype at once.
        assertEquals("", login.text(R.id.etCode6))
        assertTrue(login.findViewById<View>(R.id.etCode1).isFocused)
        assertEquals(View.GONE, login.findViewById<View>(R.id.loadingOverlay).visibility)
        login.click(R.id.btnCancel)
        assertFalse(login.isShowing)
        assertEquals(false, appState(activity).isLoggedIn.value)
    }
}
