/*
 * Settings screen that shows the debug and feedback flags held in Config on two switches, and
 * writes each user change back to Config and to preferences through Userdefault. A restore button
 * spins two images and resets the flags to debug off and feedback on. It then shows an
 * interstitial two seconds later, but only if one has loaded by then. The interstitial is created
 * and loaded in onCreate so it can be ready before restore is pressed, and a banner ad is added to
 * a container. Two image buttons open external pages with ACTION_VIEW intents, and back finishes
 * the activity.
 */
package com.sydaren.bluethoothapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.sydaren.bluethoothapp.model.Config
import de.hdodenhof.circleimageview.CircleImageView

class SettingActivity : AppCompatActivity() {
    var interstitialAd : InterstitialAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Sets the starting state before the change listener is attached below, so opening the
        // screen writes nothing back to preferences.
        findViewById<Switch>(R.id.swDebugMode).apply {
            isChecked = Config.DEBUG_MODE
        }
        // Kept in a field so the restore click, which runs later, can check and show this same
        // instance.
        interstitialAd = InterstitialAd(this,Config.ads_interstitial_id)
        interstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad?) {
                Log.d("interstitail", "onInterstitialDisplayed")
            }

            override fun onInterstitialDismissed(ad: Ad?) {
                Log.d("interstitail", "onInterstitialDismissed")
            }

            override fun onError(ad: Ad?, error: AdError?) {
                Log.d("interstitail", "onError" + error?.errorMessage)
            }

            override fun onAdLoaded(ad: Ad?) {
                Log.d("interstitail", "onAdLoaded")
            }

            override fun onLoggingImpression(ad: Ad?) {
                Log.d("interstitail", "onLoggingImpression")
            }

            override fun onAdClicked(ad: Ad?) {
                Log.d("interstitail", "onAdClicked")
            }
        })
        // Loading starts here and finishes asynchronously, so a restore press before onAdLoaded
        // shows no ad.
        interstitialAd!!.loadAd()
        findViewById<ImageView>(R.id.btnRestore).setOnClickListener{
            // A full turn about the view's centre (0.5 of its width and height), run at constant
            // speed over 1000 ms.
            val rotate = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotate.duration = 1000
            rotate.interpolator = LinearInterpolator()
            findViewById<ImageView>(R.id.btnRestore).startAnimation(rotate)
            // Both views share one animation object, so they turn in step.
            findViewById<CircleImageView>(R.id.imageView).startAnimation(rotate)
            // Changing isChecked fires the listener set below, which also saves to preferences.
            // The direct Config assignment covers a switch already in that state, where no
            // callback fires.
            findViewById<Switch>(R.id.swDebugMode).apply {
                isChecked = false
                Config.DEBUG_MODE = false
            }
            findViewById<Switch>(R.id.swFeedbackMode).apply {
                isChecked = true
                Config.FEEDBACK_MODE = true
            }
            if (interstitialAd!!.isAdLoaded){
                // Posted to the main looper, so show runs on the UI thread 2000 ms after the
                // click, after the 1000 ms spin has ended.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        interstitialAd?.show()
                    },
                    2000)
            }
        }
        findViewById<Switch>(R.id.swDebugMode).setOnCheckedChangeListener { buttonView, isChecked ->
            Config.DEBUG_MODE = isChecked
            // Builds a new Userdefault on each change and saves under the same key that
            // Userdefault.init reads back.
            Userdefault.share(this).saveBoolean(Userdefault.DEBUG_MODE, Config.DEBUG_MODE)

        }
        findViewById<Switch>(R.id.swFeedbackMode).apply {
            isChecked = Config.FEEDBACK_MODE
        }
        findViewById<Switch>(R.id.swFeedbackMode).setOnCheckedChangeListener { buttonView, isChecked ->
            Config.FEEDBACK_MODE = isChecked
            Userdefault.share(this).saveBoolean(Userdefault.FEEDBACK_MODE, Config.FEEDBACK_MODE)
        }
        //button back press
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // The banner is added to its container before loading, so it appears in place once the ad
        // arrives.
        val adView = AdView(this, Config.ads_banner_id_2, AdSize.BANNER_HEIGHT_50)
        findViewById<LinearLayout>(R.id.banner_container).addView(adView)
        adView.setAdListener(object :AdListener{
            override fun onError(ad: Ad?, error: AdError?) {
                Log.d("FBERROR", error!!.errorMessage)
            }

            override fun onAdLoaded(ad: Ad?) {
            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onLoggingImpression(ad: Ad?) {

            }
        })
        adView.loadAd()

        findViewById<ImageView>(R.id.btnTele).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sampledev"))
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.btnFB).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/sample.user"))
            startActivity(intent)
        }
    }
}
