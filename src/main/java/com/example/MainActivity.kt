/*
 * Shows one web portal inside a WebView wrapped in Compose, with a top progress bar,
 * pull-to-refresh, in-page back navigation and an offline/error screen. The activity only sets the
 * content, and TrainTrackApp keeps all state in remembered Compose variables that the WebView
 * callbacks write and the layout reads. Network status from NetworkObserver and a load-error flag
 * together choose between the error screen and the WebView. The WebView is captured through
 * onWebViewCreated and later used for back navigation, reloads and retries.
 */
package com.example

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.NoInternetScreen
import com.example.ui.TrainTrackWebView
import com.example.util.NetworkObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All state below is held with remember, so it is rebuilt from defaults whenever the
        // activity is recreated.
        setContent { TrainTrackApp() }
    }
}

@Composable
fun TrainTrackApp() {
    val context = LocalContext.current
    // A key-less remember keeps one observer for the life of this composition.
    val networkObserver = remember { NetworkObserver(context) }
    // The synchronous reading is shown until the flow first emits, and collection pauses while the
    // lifecycle is below STARTED.
    val isNetworkOnline by networkObserver.isOnlineFlow().collectAsStateWithLifecycle(initialValue = networkObserver.isCurrentlyOnline())

    // WebView reference and page/refresh state
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    var isPageLoading by remember { mutableStateOf(false) }
    // Kept in 0..1 for the progress bar, derived from the WebView's 0..100 value, e.g. 45 becomes
    // 0.45.
    var loadProgress by remember { mutableFloatStateOf(0f) }
    // Set by onError or by a pull-refresh while offline; cleared on reconnect or a successful
    // retry.
    var hasLoadError by remember { mutableStateOf(false) }
    // True only while a retry coroutine runs, letting the error screen show its busy state.
    var isRetrying by remember { mutableStateOf(false) }
    var isPullRefreshing by remember { mutableStateOf(false) }
    // Gates BackHandler; while false, the back press falls through to the default system handling.
    var canGoBack by remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()
    val pullRefreshState = rememberPullToRefreshState()

    // Handle hardware back inside WebView
    BackHandler(enabled = canGoBack) {
        webViewInstance?.goBack()
    }

    // Auto-recover when network reconnects
    LaunchedEffect(isNetworkOnline) {
        // The effect restarts on every change of isNetworkOnline, but reloads only on the switch
        // to online while an error is showing.
        if (isNetworkOnline && hasLoadError) {
            hasLoadError = false
            webViewInstance?.reload()
        }
    }

    // Either going offline or a failed load replaces the WebView area with the error screen.
    val shouldShowErrorScreen = !isNetworkOnline || hasLoadError

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
        ) {
            // Loading progress tracker bar
            AnimatedVisibility(
                visible = isPageLoading && loadProgress < 1f && !shouldShowErrorScreen,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Passing progress as a lambda reads loadProgress when the bar draws; the bar
                // hides once it reaches 1f.
                LinearProgressIndicator(
                    progress = { loadProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                if (shouldShowErrorScreen) {
                    // Display offline screen
                    NoInternetScreen(
                        onRetry = {
                            isRetrying = true
                            coroutineScope.launch {
                                // Retrying stays true for at least 400 ms before connectivity is
                                // checked again.
                                delay(400)
                                if (networkObserver.isCurrentlyOnline()) {
                                    hasLoadError = false
                                    // The reload happens only if a WebView instance was captured.
                                    webViewInstance?.reload() ?: run {
                                        webViewInstance?.loadUrl("https://portal.example")
                                    }
                                }
                                // Cleared whether or not the check passed, so an offline retry
                                // leaves the error screen up with its button usable again.
                                isRetrying = false
                            }
                        },
                        isRetrying = isRetrying
                    )
                } else {
                    // Pull-to-Refresh wrap
                    PullToRefreshBox(
                        isRefreshing = isPullRefreshing,
                        onRefresh = {
                            isPullRefreshing = true
                            if (networkObserver.isCurrentlyOnline()) {
                                webViewInstance?.reload()
                            } else {
                                // Offline, the pull flips to the error screen instead of
                                // reloading.
                                hasLoadError = true
                            }
                            coroutineScope.launch {
                                // The spinner is cleared after 800 ms at the latest, or sooner
                                // when onLoadChange reports the load finished.
                                delay(800)
                                isPullRefreshing = false
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        state = pullRefreshState
                    ) {
                        // Its callbacks are the only writers of loadProgress, isPageLoading,
                        // canGoBack and webViewInstance.
                        TrainTrackWebView(
                            targetUrl = "https://portal.example",
                            onProgressUpdate = { progress ->
                                loadProgress = progress / 100f
                            },
                            onLoadChange = { loading ->
                                isPageLoading = loading
                                // Read on each load, as the WebView's history is no Compose state.
                                canGoBack = webViewInstance?.canGoBack() == true
                                if (!loading) {
                                    // Ending a load also stops a pull-refresh spinner that was
                                    // started by onRefresh.
                                    isPullRefreshing = false
                                }
                            },
                            onError = {
                                hasLoadError = true
                            },
                            onWebViewCreated = { webView ->
                                webViewInstance = webView
                            }
                        )
                    }
                }
            }
        }
    }
}
