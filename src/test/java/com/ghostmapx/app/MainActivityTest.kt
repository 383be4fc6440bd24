/*
 * Exercises MainActivity under Robolectric by clicking its views and reading its status, toast and
 * button afterwards. Each action is followed by settle, so the worker's tasks and the main-thread
 * posts they make have all run before any assertion. The session is cleared before each launch, so
 * every test starts without a cached authorization.
 */
package com.ghostmapx.app

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.DeviceAuth
import unnamed.SearchItem
import unnamed.StartOutcome
import unnamed.TaggedTask

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        DeviceAuth.clearSession(null)
        // setup() takes the activity through onCreate, so the views and listeners exist.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun search(query: String) {
        activity.findViewById<EditText>(R.id.searchInput).setText(query)
        activity.findViewById<Button>(R.id.searchButton).performClick()
        settle(activity)
    }

    private fun tapMock() {
        activity.mockButton.performClick()
        settle(activity)
    }

    @Test
    fun searchListsPlacesAndARowPicksOne() {
        // The shadow Geocoder answers every query with these two addresses.
        shadowOf(activity.geocoder).setFromLocation(listOf(address("东门", 39.9, 116.4), address("西门", 39.8, 116.3)))
        search("门")
        val adapter = activity.searchResultsList.adapter
        assertEquals(listOf("东门", "西门"), (0 until adapter.count).map { adapter.getItem(it) })
        assertEquals(View.VISIBLE, activity.searchResultsList.visibility)
        // Clicks the second row, whose label is 西门.
        activity.searchResultsList.performItemClick(null, 1, 1)
        assertTrue(activity.statusText.text.contains("西门"))
        assertEquals(View.GONE, activity.searchResultsList.visibility)
    }

    @Test
    fun searchReportsErrorsAndNoResult() {
        shadowOf(activity.geocoder).setErrorMessage("offline")
        search("门")
        assertEquals("搜索失败: offline", ShadowToast.getTextOfLatestToast())
        // With the error cleared, the Geocoder answers with no addresses, so the not-found toast
        // shows and the list stays hidden.
        shadowOf(activity.geocoder).setErrorMessage(null)
        search("门")
        assertEquals("未找到结果", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.searchResultsList.visibility)
    }

    @Test
    fun mockButtonAsksForAPlaceThenForTheAuthorization() {
        // No place is chosen yet, so start() stops at the first check.
        tapMock()
        assertEquals("请先搜索并选择地点", ShadowToast.getTextOfLatestToast())
        activity.target = SearchItem("东门", 39.9, 116.4)
        // A place is set but no token is stored, so authorization fails; the loading state must
        // then be cleared and the button enabled again.
        tapMock()
        assertEquals("设备授权不存在，请重新输入授权码", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isMocking)
        assertEquals("开始模拟", activity.mockButton.text)
        assertEquals(View.GONE, activity.loading.visibility)
        assertTrue(activity.mockButton.isEnabled)
    }

    @Test
    fun heartbeatStopsMockingWhenTheTokenIsInvalid() {
        activity.target = SearchItem("东门", 39.9, 116.4)
        // Starts the provider and runs the success handling directly, without going through
        // authorization.
        activity.startMocking()
        TaggedTask(activity, 5, StartOutcome(true, null)).run()
        assertEquals("✓ 位置模拟已开启", ShadowToast.getTextOfLatestToast())
        assertEquals("停止模拟", activity.mockButton.text)
        // At 5.9 s mocking is still on; by 7 s the first token check has run and found the token
        // invalid, which stops mocking and restores the button text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900))
        settle(activity)
        assertTrue(activity.isMocking)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        settle(activity)
        assertFalse(activity.isMocking)
        assertEquals("授权已失效，位置模拟已停止", ShadowToast.getTextOfLatestToast())
        assertEquals("开始模拟", activity.mockButton.text)
    }
}
