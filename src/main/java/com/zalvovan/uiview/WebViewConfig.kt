package com.zalvovan.uiview

import com.zalvovan.core.SessionImpl

/**
 * How a web view looks. A setting stays unset until given, so configs merge (WebView.buildConfig:
 * the contents' defaults, the game's config, the gateway's values, the contents' forced values);
 * build() fills what is still unset with the defaults.
 */
class WebViewConfig {
    enum class ImmersiveMode { USE, NONE }

    private var useDim: Boolean? = null
    private var useTitleBar: Boolean? = null
    private var useFloatingBackButton: Boolean? = null
    private var useControllerBar: Boolean? = null
    private var useProgressBar: Boolean? = null
    private var useNotShowToday: Boolean? = null
    private var strokeColor: String? = null
    private var useImmersiveSticky: ImmersiveMode? = null
    private val userAgents = ArrayList<String>()
    /** Settings the gateway's constants may hold: the key and how its value applies. */
    private val gmc2 = ArrayList<Pair<String, (WebViewConfig, String) -> Unit>>()

    fun useDim(use: Boolean) = apply { useDim = use }
    fun useTitleBar(use: Boolean) = apply { useTitleBar = use }
    fun useFloatingBackButton(use: Boolean) = apply { useFloatingBackButton = use }
    fun useControllerBar(use: Boolean) = apply { useControllerBar = use }
    fun useProgressBar(use: Boolean) = apply { useProgressBar = use }
    fun useNotShowToday(use: Boolean) = apply { useNotShowToday = use }
    fun strokeColor(color: String) = apply { strokeColor = color }
    fun useImmersiveSticky(mode: ImmersiveMode) = apply { useImmersiveSticky = mode }
    fun addUserAgent(userAgent: String) = apply { userAgents.add(userAgent) }

    /** When the constants hold "true" or "false" under the key, the block applies it. */
    fun byGMC2Boolean(key: String, block: (WebViewConfig, Boolean) -> Unit) = apply {
        gmc2.add(key to { config, value ->
            if (value.equals("true", true) || value.equals("false", true)) block(config, value.toBoolean())
        })
    }

    /** A stroke colour ("#RRGGBB") the constants may hold under the key. */
    @JvmOverloads
    fun byGMC2StrokeColor(key: String = "strokeColor") = apply {
        gmc2.add(key to { config, value -> config.strokeColor(value) })
    }

    val isSetViewConfig: Boolean
        get() = listOf(useDim, useTitleBar, useFloatingBackButton, useControllerBar, useProgressBar,
                useNotShowToday, strokeColor, useImmersiveSticky).any { it != null }

    fun updateViewConfig(config: WebViewConfig?) = apply {
        if (config == null) return@apply
        config.useDim?.let { useDim = it }
        config.useTitleBar?.let { useTitleBar = it }
        config.useFloatingBackButton?.let { useFloatingBackButton = it }
        config.useControllerBar?.let { useControllerBar = it }
        config.useProgressBar?.let { useProgressBar = it }
        config.useNotShowToday?.let { useNotShowToday = it }
        config.strokeColor?.let { strokeColor = it }
        config.useImmersiveSticky?.let { useImmersiveSticky = it }
    }

    fun updateWebConfig(config: WebViewConfig?) = apply {
        config?.let { userAgents.addAll(it.userAgents) }
    }

    fun update(config: WebViewConfig) = updateViewConfig(config).updateWebConfig(config)

    /** Applies the gateway's values over the settings given so far. */
    fun setByGMC2() = apply {
        for ((key, apply) in gmc2) {
            val value = SessionImpl.getInstance().getUrl(key)
            if (!value.isNullOrEmpty()) apply(this, value)
        }
    }

    fun build() = Value(useDim ?: false, useTitleBar ?: true, useFloatingBackButton ?: false,
            useControllerBar ?: false, useProgressBar ?: true, useNotShowToday ?: false, strokeColor,
            useImmersiveSticky ?: ImmersiveMode.NONE, userAgents.joinToString(" "))

    override fun toString(): String = "WebViewConfig(useDim=$useDim, useTitleBar=$useTitleBar, " +
            "useFloatingBackButton=$useFloatingBackButton, useControllerBar=$useControllerBar, " +
            "useProgressBar=$useProgressBar, useNotShowToday=$useNotShowToday, strokeColor=$strokeColor, " +
            "useImmersiveSticky=$useImmersiveSticky, userAgents=$userAgents)"

    /** The settings a shown web view uses. */
    class Value(
        val useDim: Boolean,
        val useTitleBar: Boolean,
        val useFloatingBackButton: Boolean,
        val useControllerBar: Boolean,
        val useProgressBar: Boolean,
        val useNotShowToday: Boolean,
        val strokeColor: String?,
        val useImmersiveSticky: ImmersiveMode,
        val userAgent: String
    ) {
        val userData: HashMap<String, String> = HashMap()
    }
}
