/*
 * Robolectric UI tests that launch MainActivity, drive the shadow ConnectivityManager and the
 * shadow WebView's clients by hand, and assert on the Compose tree and on WebView call counts. The
 * helpers follow each fake event with waitForIdle, so recomposition has settled before any
 * assertion. The tests cover the first URL, the progress bar, back navigation, the offline screen
 * following the network, main-frame errors, retry with its disabled state, recovery when the
 * network returns, and pull-to-refresh.
 */
package com.example

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

private const val PORTAL = "https://portal.example"

@RunWith(AndroidJUnit4::class)
class TrainTrackAppTest {
    /**
     * An empty rule is used because each test launches the activity itself through
     * ActivityScenario, which lets a test set the network state before launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
    private lateinit var activity: MainActivity

    private fun launch() = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }

    /**
     * Searches depth-first and returns the first WebView in child order, or null if there is none.
     */
    private fun findWebView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::findWebView)

    /**
     * The !! fails the test at once if no WebView is found in the window.
     */
    private fun page() = shadowOf(findWebView(activity.window.decorView)!!)

    private fun text(id: Int) = rule.onNodeWithText(activity.getString(id))

    private fun offlineScreen() = text(R.string.no_internet_title)

    /**
     * Changes both the default-network flag and every registered callback. isCurrentlyOnline reads
     * the active network, while isOnlineFlow changes only when a callback fires.
     */
    private fun setOnline(online: Boolean) {
        network.setDefaultNetworkActive(online)
        val net = ShadowNetwork.newInstance(1)
        network.networkCallbacks.forEach { if (online) it.onAvailable(net) else it.onLost(net) }
        rule.waitForIdle()
    }

    private fun loadPage() {
        page().webViewClient.run { onPageStarted(null, PORTAL, null); onPageFinished(null, PORTAL) }
        rule.waitForIdle()
    }

    private fun loadError(mainFrame: Boolean) {
        // The proxy answers every WebResourceRequest method call with mainFrame, which is how
        // isForMainFrame returns the chosen value.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> mainFrame }
        page().webViewClient.onReceivedError(null, request as WebResourceRequest, null)
        rule.waitForIdle()
    }

    @Test
    fun opensPortal() {
        launch()
        assertEquals(PORTAL, page().lastLoadedUrl)
    }

    @Test
    fun showsProgressWhileLoading() {
        launch()
        // The matcher expects 0.4 on a 0..1 range, so progress 40 from onProgressChanged must
        // appear divided by 100.
        val bar = rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f)))
        page().webViewClient.onPageStarted(null, PORTAL, null)
        page().webChromeClient.onProgressChanged(null, 40)
        bar.assertExists()
        page().webViewClient.onPageFinished(null, PORTAL)
        bar.assertDoesNotExist()
    }

    @Test
    fun backGoesBackInPageHistoryThenLeaves() {
        launch()
        page().setCanGoBack(true)
        loadPage()
        // With canGoBack true, back must call goBack once and keep the activity open. With
        // canGoBack false, the next back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page().goBackInvocations)
        assertFalse(activity.isFinishing)
        page().setCanGoBack(false)
        loadPage()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineScreenFollowsNetwork() {
        network.setDefaultNetworkActive(false)
        launch()
        offlineScreen().assertExists()
        setOnline(true)
        offlineScreen().assertDoesNotExist()
        setOnline(false)
        offlineScreen().assertExists()
    }

    @Test
    fun onlyMainFrameErrorShowsOfflineScreen() {
        launch()
        loadError(mainFrame = false)
        offlineScreen().assertDoesNotExist()
        loadError(mainFrame = true)
        offlineScreen().assertExists()
    }

    @Test
    fun retryReloadsWhenOnlineElseStaysOffline() {
        launch()
        val failed = page()
        loadError(mainFrame = true)
        // A manual clock holds the moment between the click and the reload, so the disabled
        // loading button can be checked. After 400ms more, exactly one reload must have happened.
        rule.mainClock.autoAdvance = false
        text(R.string.retry_button).performClick()
        rule.mainClock.advanceTimeByFrame()
        text(R.string.loading).assertIsNotEnabled()
        rule.mainClock.advanceTimeBy(400)
        assertEquals(1, failed.reloadInvocations)
        offlineScreen().assertDoesNotExist()

        loadError(mainFrame = true)
        // Only the flag changes, with no callback, so this retry meets an offline state that the
        // flow never reported. After 500ms the offline screen remains and the retry button is
        // enabled again.
        network.setDefaultNetworkActive(false)
        rule.mainClock.advanceTimeByFrame()
        text(R.string.retry_button).performClick()
        rule.mainClock.advanceTimeBy(500)
        offlineScreen().assertExists()
        text(R.string.retry_button).assertIsEnabled()
    }

    @Test
    fun recoversWhenNetworkReturnsAfterLoadError() {
        launch()
        val failed = page()
        loadError(mainFrame = true)
        // The offline and online events come through the callbacks, and the return of the network
        // alone must reload the failed page exactly once.
        setOnline(false)
        setOnline(true)
        offlineScreen().assertDoesNotExist()
        assertEquals(1, failed.reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsWhenOnlineElseShowsOfflineScreen() {
        launch()
        // A downward swipe on the root acts as pull-to-refresh and must reload the page once while
        // online.
        rule.onRoot().performTouchInput { swipeDown() }
        rule.waitForIdle()
        assertEquals(1, page().reloadInvocations)
        // With the flag off, the same gesture must bring up the offline screen instead.
        network.setDefaultNetworkActive(false)
        rule.onRoot().performTouchInput { swipeDown() }
        offlineScreen().assertExists()
    }
}
