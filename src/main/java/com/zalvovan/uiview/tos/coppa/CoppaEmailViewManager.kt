package com.zalvovan.uiview.tos.coppa

import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout

import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.template.BaseViewManager

/**
 * The parent e-mail page's screen: the page, and when the config asks for it a floating back
 * button that goes back to the age dialog (RESULT_CODE_SHOW_AGE).
 */
class CoppaEmailViewManager(controller: WebViewController, config: WebViewConfig.Value) : BaseViewManager(controller, config) {
    override fun createView(webView: WebView): View {
        // The base view must be a FrameLayout; the cast throws otherwise.
        val frame = super.createView(webView) as FrameLayout
        if (config.isUseFloatingBackButton) {
            val back = Button(controller.activity).apply {
                setText(R.string.nm_tos_back)
                // RESULT_CODE_SHOW_AGE makes CoppaManager show the age dialog again in the same
                // flow instead of ending it.
                setOnClickListener { controller.close(WebViewResult(CoppaEmailContents.RESULT_CODE_SHOW_AGE, "Back to the age")) }
            }
            // Top start: top left in left-to-right layouts, top right in right-to-left ones.
            frame.addView(back, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        }
        return frame
    }
}
