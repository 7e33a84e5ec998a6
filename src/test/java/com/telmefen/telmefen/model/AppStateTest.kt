/*
 * Tests AppState against the local cloud server. It covers camera loading on a day cycle that
 * starts at 02:00 Beijing time, code login kept in the "app_state" preferences until logout, the
 * outcomes of token validation, and the parsing of VIP deadlines in several shapes. setUp starts a
 * fresh server, and tearDown clears it together with the singletons, so AppState.getInstance gives
 * a new instance in each test. Suspend calls run on the main dispatcher through
 * TestSupport.onMain, while the test reads and edits the same preferences file the app uses.
 */
package com.telmefen.telmefen.model

import android.content.Context
import cloud.CloudServer
import com.telmefen.telmefen.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date

/**
 * AppState：02:00（北京时间）为界的日周期与新增提示、动态码登录的保存与退出、token 校验、VIP 截止日期的各种形式。
 * 云端是 stubs/cloud 的替代服务器；动态码见 cloud_data.json。
 */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again instead of holding one object.
     */
    private val prefs get() = app.getSharedPreferences("app_state", Context.MODE_PRIVATE)

    @Before
    fun setUp() = TestSupport.startCloud()

    @After
    fun tearDown() = TestSupport.reset()


    @Test
    fun dayCycleAndNewlyAddedFlag() {
        val state = AppState.getInstance(app)
        val beijing = ZoneId.of("Asia/Shanghai")
        val now = ZonedDateTime.now(beijing)
        // The cycle starts at today's 02:00 in Beijing, or at yesterday's when now is earlier. For
        // example, at 01:30 the current cycle began at 02:00 the day before.
        val cycleStart = now.toLocalDate().atTime(2, 0).atZone(beijing).let { if (now.isBefore(it)) it.minusDays(1) else it }
        val cycleStartMs = cycleStart.toInstant().toEpochMilli()

        TestSupport.onMain { state.loadCameraData() }
        TestSupport.idle()
        // The 15 cameras and the show points with ids 14 and 15 come from the server's data.
        assertEquals(15, state.cameraList.value!!.size)
        assertEquals(listOf(14, 15), state.showPoints.value!!.map { it.id })
        assertEquals(true, state.shouldShowNewlyAddedToday.value) // 冷启动总是提示

        state.markNewlyAddedShown()
        assertEquals(false, state.shouldShowNewlyAddedToday.value)
        assertFalse(state.isColdLaunch)
        // The stored cycle is the start date in LocalDate's ISO form, and marking it shown also
        // ends the cold-launch state.
        assertEquals(cycleStart.toLocalDate().toString(), prefs.getString("lastShownNewlyAddedCycle", null))

        /** Loads with the last query at [ms]; true when it asked the cloud again. */
        fun loadWithLastQueryAt(ms: Long): Boolean {
            // commit writes synchronously, so the value is in place before loadCameraData reads
            // it. A stored value that differs after loading means the app queried again and wrote
            // a new time.
            prefs.edit().putLong("lastCameraQueryDate", ms).commit()
            TestSupport.onMain { state.loadCameraData() }
            TestSupport.idle()
            return prefs.getLong("lastCameraQueryDate", 0) != ms
        }
        // 02:01 属于当前周期：已加载，不再请求
        assertFalse(loadWithLastQueryAt(cycleStartMs + 60_000))
        // 01:59 属于前一周期：重新加载；本周期已提示过，不再提示
        assertTrue(loadWithLastQueryAt(cycleStartMs - 60_000))
        // The reload in a new cycle does not raise the flag, because the stored shown cycle still
        // equals the current one and this is no longer a cold launch.
        assertEquals(false, state.shouldShowNewlyAddedToday.value)
        // 上次提示在前一周期：新的一天再次提示
        prefs.edit().putString("lastShownNewlyAddedCycle", cycleStart.toLocalDate().minusDays(1).toString()).commit()
        // With the stored cycle set one day back, the next reload in a new cycle raises the flag
        // again.
        assertTrue(loadWithLastQueryAt(cycleStartMs - 60_000))
        assertEquals(true, state.shouldShowNewlyAddedToday.value)
    }

    @Test
    fun codeLoginPersistsUntilLogout() {
        val state = AppState.getInstance(app)
        // A code not found in the server's data gives a failed Result, no login and no token.
        assertTrue(TestSupport.onMain { state.loginWithCode("000000") }.isFailure)
        assertEquals(false, state.isLoggedIn.value)
        assertNull(state.getLoginToken())

        assertTrue(TestSupport.onMain { state.loginWithCode("482916") }.isSuccess)
        val token = state.getLoginToken()
        assertNotNull(token)
        // 新实例（如进程重启后）从 SharedPreferences 读回登录状态
        for (s in listOf(state, run { TestSupport.reset(); AppState.getInstance(app) })) {
            assertEquals(true, s.isLoggedIn.value)
            assertEquals("100001", s.userId.value)
            assertEquals("union_100001", s.openId.value)
            assertEquals("张三", s.nickname.value)
            assertEquals(false, s.isVIP.value)
            assertTrue(s.isLoginByCode())
            assertEquals(token, s.getLoginToken())
        }
        val restored = AppState.getInstance(app)
        assertNotSame(state, restored)

        // After logout, a fresh instance finds empty ids, no token and no code login, so logout
        // also cleared the stored values.
        restored.logout()
        assertEquals(false, restored.isLoggedIn.value)
        TestSupport.reset()
        val afterLogout = AppState.getInstance(app)
        assertEquals(false, afterLogout.isLoggedIn.value)
        assertEquals("", afterLogout.openId.value)
        assertEquals("", afterLogout.userId.value)
        assertNull(afterLogout.getLoginToken())
        assertFalse(afterLogout.isLoginByCode())
    }

    @Test
    fun tokenValidationOutcomes() {
        val state = AppState.getInstance(app)
        // With no token stored, validation returns false.
        assertFalse(TestSupport.onMain { state.validateLoginToken() }) // 没有 token

        assertTrue(TestSupport.onMain { state.loginWithCode("730254") }.isSuccess)
        // The deadline is cut to whole seconds plus 123 ms, 30 days ahead, so the Date check below
        // shows that the millisecond part survives the round trip.
        val deadline = System.currentTimeMillis() / 1000 * 1000 + 30L * 86_400_000 + 123
        TestSupport.makeVip("union_100002", deadline)
        // 有效：按云端刷新 VIP 和截止日期
        assertTrue(TestSupport.onMain { state.validateLoginToken() })
        assertEquals(true, state.isVIP.value)
        assertEquals(Date(deadline), state.vipDeadline.value)

        // 已在其他设备登录：无效并退出
        prefs.edit().putString("device_id", "another-device").commit()
        assertFalse(TestSupport.onMain { state.validateLoginToken() })
        assertEquals(false, state.isLoggedIn.value)
        assertNull(state.getLoginToken())

        // 云端不可达：保留登录状态
        assertTrue(TestSupport.onMain { state.loginWithCode("730254") }.isSuccess)
        // With the server stopped, validation still returns true and keeps the login, so being
        // unable to reach the server is not treated as an invalid token.
        CloudServer.stop()
        assertTrue(TestSupport.onMain { state.validateLoginToken() })
        assertEquals(true, state.isLoggedIn.value)
        assertNotNull(state.getLoginToken())
    }

    @Test
    fun vipDeadlineForms() {
        val ms = Instant.parse("2027-03-01T08:30:15.250Z").toEpochMilli()
        // An ISO instant keeps its milliseconds, so without the fraction the result is 250 ms
        // earlier. A Long, a Double and a {"$date": number} map all give the same Date, while a
        // $date string, a date-only string and null give null.
        assertEquals(Date(ms), AppState.parseVipDeadline("2027-03-01T08:30:15.250Z"))
        assertEquals(Date(ms - 250), AppState.parseVipDeadline("2027-03-01T08:30:15Z"))
        assertEquals(Date(ms), AppState.parseVipDeadline(ms))
        assertEquals(Date(ms), AppState.parseVipDeadline(ms.toDouble()))
        assertEquals(Date(ms), AppState.parseVipDeadline(mapOf("\$date" to ms.toDouble())))
        assertNull(AppState.parseVipDeadline(mapOf("\$date" to "2027-03-01T08:30:15Z")))
        assertNull(AppState.parseVipDeadline("2027-03-01"))
        assertNull(AppState.parseVipDeadline(null))

        // 用户信息接口的 VIPDeadline 是 {"$date": n}
        val state = AppState.getInstance(app)
        assertTrue(TestSupport.onMain { state.loginWithCode("615083") }.isSuccess)
        // For a user with no VIP deadline, the refresh returns false and leaves the deadline null.
        // After makeVip it returns true, sets the Date, and stores the milliseconds under
        // "vipDeadline".
        assertFalse(TestSupport.onMain { state.refreshUserInfoAndCheckVIP() })
        assertNull(state.vipDeadline.value)
        val deadline = System.currentTimeMillis() + 90L * 86_400_000
        TestSupport.makeVip("union_100003", deadline)
        assertTrue(TestSupport.onMain { state.refreshUserInfoAndCheckVIP() })
        assertEquals(Date(deadline), state.vipDeadline.value)
        assertEquals(deadline, prefs.getLong("vipDeadline", 0))
    }
}
