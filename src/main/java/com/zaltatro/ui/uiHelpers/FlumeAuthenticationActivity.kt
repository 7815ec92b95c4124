/*
 * Hosts a WebView that loads the Flume sign-in page and checks the cookies of each finished page
 * for an auth_code, which it returns to the caller as a RESULT_OK extra. If an HTTP error arrives
 * for a URL containing "/saml/login", failed is set, and the next onPageFinished returns
 * RESULT_CANCELED with the error's reason phrase. The inner client and the activity share failed,
 * errorCode and errorMessage. The error path is taken only when onReceivedHttpError runs before
 * the matching onPageFinished.
 */
package com.zaltatro.ui.uiHelpers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.zaltatro.R
import com.zaltatro.common.ZaltaTro
import com.zaltatro.ui.ControllerSettingsActivity

class FlumeAuthenticationActivity : AppCompatActivity() {

    /**
     * Only onReceivedHttpError sets this, for a login URL; once it is true, every later
     * onPageFinished ends the activity with RESULT_CANCELED instead of reading cookies.
     */
    private var failed = false
    private var lastUrl = ""
    private var errorCode: String = ""
    private var errorMessage: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flume_authentication)
        findViewById<WebView>(R.id.webViewSSO)?.apply {
            settings.javaScriptEnabled = true
            clearCache(true)
            clearHistory()
            webViewClient = SsoWebViewClient()
            loadUrl(ZaltaTro.FLUME_URL)

        }

    }

    private inner class SsoWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {

            if (!failed) {

                // Cookies are read for the URL of the page that just finished, so an auth_code is
                // found only when it applies to that URL.
                val rawCookies = CookieManager.getInstance().getCookie(url)
                Log.d("FlumeAuthActivity", "All the cookies in a string:$rawCookies")
                // getCookie returns null when the URL has no cookies (the sign-in form itself).
                val cookies = (rawCookies ?: "").split(";")
                // Example: "a=1; auth_code=xyz" splits into "a=1" and " auth_code=xyz", and the
                // second gives the pair ["auth_code", "xyz"] after trimming.
                cookies.forEach {
                    val pair = it.split("=")
                    // Entries without '=' are skipped, including the single empty entry from an
                    // empty cookie string.
                    if (pair.size > 1) {
                        if (pair[0].trim() == "auth_code") {
                            val authCode = pair[1].trim()
                            val intent = Intent(
                                this@FlumeAuthenticationActivity,
                                ControllerSettingsActivity::class.java
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("auth_code", authCode)
                            // The intent is the result handed back to whoever started this
                            // activity for a result.
                            setResult(RESULT_OK, intent)
                            // finish() does not leave the forEach, so any later entries are still
                            // checked.
                            finish()
                        }
                    }
                }

            } else {
                Log.d("FlumeAuthActivity", "Error returned from Flume service call")
                val intent = Intent(
                    this@FlumeAuthenticationActivity,
                    ControllerSettingsActivity::class.java
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Only the reason phrase goes back to the caller, under "auth_error".
                intent.putExtra("auth_error", errorMessage)
                setResult(RESULT_CANCELED, intent)
                finish()
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            errorResponse.let {
                if (it.statusCode == 200) {
                    Log.e("FlumeAuthActivity", "HTTP Success: " + it.reasonPhrase)
                } else {
                    Log.e("FlumeAuthActivity", "HTTPError: " + it.reasonPhrase)
                    val url = request.url.toString()
                    // Errors on other URLs are only logged; only a URL containing "/saml/login"
                    // marks the flow as failed, e.g. a 401 there stores errorCode "401".
                    if (url.contains("/saml/login")) {
                        val url = request.url
                        val errorCode = "%d".format(it.statusCode)
                        Log.e(
                            "FlumeAuthActivity",
                            "HTTPError: " + url + " errorCode: " + errorCode
                        )
                        failed = true
                        // The field is reached through this@ because the local errorCode above
                        // shadows it.
                        this@FlumeAuthenticationActivity.errorCode =
                            "%d".format(errorResponse.statusCode)
                        // onPageFinished later returns this phrase to the caller.
                        errorMessage = errorResponse.reasonPhrase
                    }
                }
            }

        }
    }

    companion object
}
