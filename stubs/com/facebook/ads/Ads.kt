// Stand-in for the com.facebook.ads ad service, which is not rebuilt here: no network, no ads. Every load
// reports through its listener that no ad is available, so an interstitial is never loaded and never shows,
// and a banner is an empty View that its container takes.
package com.facebook.ads

import android.content.Context
import android.view.View

interface Ad

class AdError(val errorMessage: String)

interface AdListener {
    fun onError(ad: Ad?, error: AdError?)
    fun onAdLoaded(ad: Ad?)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDisplayed(ad: Ad?)
    fun onInterstitialDismissed(ad: Ad?)
}

enum class AdSize { BANNER_HEIGHT_50 }

private val NO_FILL = AdError("No fill: the ad service stand-in has no ads")

class AdView(context: Context, placementId: String, adSize: AdSize) : View(context), Ad {
    private var listener: AdListener? = null
    fun setAdListener(listener: AdListener) { this.listener = listener }
    fun loadAd() { listener?.onError(this, NO_FILL) }
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    val isAdLoaded: Boolean get() = false
    fun setAdListener(listener: InterstitialAdListener) { this.listener = listener }
    fun loadAd() { listener?.onError(this, NO_FILL) }
    fun show(): Boolean = false
}
