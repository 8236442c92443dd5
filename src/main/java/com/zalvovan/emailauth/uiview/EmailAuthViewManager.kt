/*
 * Binds an email-authentication screen's layout to the generic view manager. inflate supplies the
 * layout, and each overridden property looks its subview up by id on every read, so nothing is
 * cached and a missing view gives null. The back button steps back through the WebView's history
 * before it closes the controller. Keyboard and orientation callbacks both go through
 * setKeyboardMode. In landscape with the keyboard shown, it hides the title bar and stretches the
 * dimmed layout to full height; in every other case it restores both.
 */
package com.zalvovan.emailauth.uiview

import android.content.res.Configuration
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zalvovan.emailauth.R
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseCutoutManager

class EmailAuthViewManager(controller: WebViewController, config: WebViewConfig.Value): ViewManager(controller, config) {

    /**
     * Height of the dimmed layout before it was stretched. 0 means no height has been captured
     * yet; it is set on the first landscape-with-keyboard pass and kept after that.
     */
    private var dimmedOriginHeight: Int = 0

    //////////////////////////////////////////////////////////////////////////////////
    //                                                                              //
    //       Functions for getting subviews in root view                            //
    //                                                                              //
    //////////////////////////////////////////////////////////////////////////////////

    private fun getBackButton(): Button? {
        return findViewById(R.id.nm_email_auth_back) as Button?
    }

    private fun getInProgressView(): View? {
        return findViewById(R.id.nm_email_auth_inprogress_frame) as View?
    }

    //////////////////////////////////////////////////////////////////////////////////
    //                                                                              //
    //             Methods interface implementation                                 //
    //                                                                              //
    //////////////////////////////////////////////////////////////////////////////////

    override val closeButton: Button? get() {
        return findViewById(R.id.nm_email_auth_close) as Button?
    }

    /**
     * Each read builds a new anonymous cutout manager with no JS function name or parameter.
     */
    override val cutoutManager: BaseCutoutManager? get() {

        return object: BaseCutoutManager(controller.activity, null, null)
        {
            override var jsCutoutFunctionName: String? = null
            override var jsCutoutFunctionParam: String? = null

            override fun onChangedCutout(cutout: DisplayCutout) {
                // TODO : Cutout을 위한 코드 작성
            }

        }
    }

    override val dimmedLayout: ViewGroup? get() {
        return findViewById(R.id.nm_email_auth_dimmed) as ViewGroup?
    }

    override val errorLayout: ViewGroup? get() {
        return findViewById(R.id.nm_email_auth_error_layout) as ViewGroup?
    }

    override val progressBar: ProgressBar? get() {
        return findViewById(R.id.nm_email_auth_progressbar) as ProgressBar?
    }

    override val titleBar: ViewGroup? get() {
        return findViewById(R.id.nm_email_auth_title_bar) as ViewGroup?
    }

    override val titleText: TextView? get() {
        return findViewById(R.id.nm_email_auth_title) as TextView?
    }

    override val webView: WebView? get() {
        return findViewById(R.id.nm_email_auth_webview) as WebView?
    }

    override fun inflate(): View {
        return inflate(R.layout.nm_email_auth_authenticate_view)
    }

    override fun initCustomViews(serializableArgs: Map<String, View?>?) {
        // Back goes one page back in WebView history while any history exists, and closes the
        // controller only from the first page.
        getBackButton()?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (webView?.canGoBack() == true) {
                    webView?.goBack()
                } else {
                    controller.close()
                }
            }
        })
    }

    /**
     * The callback gives only the keyboard state, so the current orientation is read from the
     * activity's resources.
     */
    override fun onKeyboardVisibilityChanged(visibile: Boolean) {
        setKeyboardMode(activity.resources.configuration.orientation, visibile)
    }

    /**
     * The keyboard state is left null, which setKeyboardMode treats as hidden. Any rotation
     * therefore shows the title bar and restores the dimmed height until the next keyboard
     * callback.
     */
    override fun onOrientationChanged(newOrientation: Int) {
        setKeyboardMode(newOrientation)
    }

    /**
     * GONE rather than INVISIBLE, so the hidden frame takes no layout space.
     */
    fun setInProgressVisible(visible: Boolean) {
        getInProgressView()?.visibility = if (visible) View.VISIBLE
                                          else View.GONE
    }

    /**
     * Example: in landscape with the keyboard shown and a dimmed height of 600, it stores 600 and
     * sets MATCH_PARENT. When the keyboard later hides, the else branch puts the height back to
     * 600.
     */
    private fun setKeyboardMode(newOrientation: Int, keyboardVisible: Boolean? = null) {
        val dimmedLayoutParams = dimmedLayout?.layoutParams

        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE
            && keyboardVisible == true
        ) {
            // TitleBar 숨기기
            titleBar?.visibility = View.GONE
            // DimmedLayout Full mode
            if (dimmedOriginHeight == 0) {
                // Captured only while still 0, so a later pass cannot record the already stretched
                // MATCH_PARENT value as the original.
                dimmedOriginHeight = dimmedLayoutParams?.height ?: 0
            }
            dimmedLayoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // TitleBar 보이기
            titleBar?.visibility = View.VISIBLE
            // DimmedLayout Origin mode
            if (dimmedOriginHeight != 0) {
                dimmedLayoutParams?.height = dimmedOriginHeight
            }
        }

        // Assigning layoutParams back makes the view request a new layout, so the changed height
        // takes effect. Changing the height field alone would not trigger this.
        dimmedLayout?.layoutParams = dimmedLayoutParams
    }
}
