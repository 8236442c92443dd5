package com.zalvovan.uiview.tos.coppa

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import com.zalvovan.termsofservice.R
import com.zalvovan.uiview.internal.util.ViewUtil
import com.zalvovan.uiview.internal.util.WebViewUtil

/**
 * The COPPA age question: is the player [age] (the country's age) or older? The answer goes to the
 * listener once and closes the dialog; back cancels it. It keeps the game's system bars, hides while
 * the game is in the background and shows again in the foreground.
 */
class ChildrenPrivacyProtectionAge(
    private val activity: Activity,
    private val age: Int,
    theme: Int,
    private val listener: Listener
) : Dialog(activity, theme) {

    interface Listener {
        fun onClosed(isAdultAgree: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val activitySystemBarsVisibility = ViewUtil.getSystemBarsVisibility(activity.window)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)
        initViews()
    }

    private fun initViews() {
        val context = WebViewUtil.getLocaleContext(activity)
        setContentView(LayoutInflater.from(context).inflate(R.layout.nm_tos_cpp_age, null))
        requireViewById<Button>(R.id.nm_tos_cpp_age_above).apply {
            text = context.getString(R.string.nm_tos_cpp_3, age)
            setOnClickListener { answer(true) }
        }
        requireViewById<Button>(R.id.nm_tos_cpp_age_below).apply {
            text = context.getString(R.string.nm_tos_cpp_4, age)
            setOnClickListener { answer(false) }
        }
    }

    private fun answer(isAdult: Boolean) {
        handler.removeCallbacksAndMessages(null)
        dismiss()
        listener.onClosed(isAdult)
    }

    /** Builds the views again for the new configuration (orientation, language). */
    fun onConfigurationChanged() = initViews()

    fun onForeground() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ show() }, 300)
    }

    fun onBackground() {
        handler.removeCallbacksAndMessages(null)
        hide()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ViewUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)
    }
}
