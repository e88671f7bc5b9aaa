/*
 * Wraps an Android WebView in Compose and turns its client callbacks into plain lambdas. Page
 * start and finish become onLoadChange(true) and onLoadChange(false), load progress goes to
 * onProgressUpdate, and a main-frame load error calls onError. The view is built once in the
 * factory and loads targetUrl there. It is then handed to onWebViewCreated, so the caller can
 * reload it or go back later.
 */
package com.example.ui

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun TrainTrackWebView(
    targetUrl: String,
    onProgressUpdate: (Int) -> Unit,
    onLoadChange: (Boolean) -> Unit,
    onError: () -> Unit,
    onWebViewCreated: (WebView) -> Unit
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Both overrides return onLoadChange's Unit directly, so every started page is
                // followed by loading=true and every finished one by loading=false.
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = onLoadChange(true)

                    override fun onPageFinished(view: WebView?, url: String?) = onLoadChange(false)

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        // A failed image or script leaves the page as it is.
                        if (request?.isForMainFrame == true) onError()
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    // newProgress is passed on as the WebView reports it, without scaling.
                    override fun onProgressChanged(view: WebView?, newProgress: Int) = onProgressUpdate(newProgress)
                }
                // The URL is loaded only inside the factory, which runs once, so a later change of
                // targetUrl does not load a new page.
                loadUrl(targetUrl)
                onWebViewCreated(this)
            }
        },
        // The page scrolls in Compose, so a downward swipe at its top goes on as nested scroll to
        // the PullToRefreshBox around it.
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    )
}
