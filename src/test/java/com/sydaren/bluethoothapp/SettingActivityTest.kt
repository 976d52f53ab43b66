/*
 * Opens SettingActivity the way the app does: from the settings button of a control screen built
 * from a tapped robot. It then checks the two switches, the restore button, the banner, the link
 * buttons and back. restart() acts as a new process does, resetting static state and launching the
 * device list again. A switch value that survives restart() must therefore have been saved through
 * Userdefault, not just held in Config.
 */
package com.sydaren.bluethoothapp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.Switch
import com.facebook.ads.AdView
import com.sydaren.bluethoothapp.model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @After
    fun tearDown() = Host.reset()

    /** The settings screen as the control screen's settings button opens it. */
    private fun settings(): SettingActivity {
        Host.pair("Robot A" to "00:11:22:33:44:55")
        // The control screen is not waited on to connect; only the intent its settings button
        // starts is used.
        val control = Robolectric.buildActivity(ControlActivity::class.java, Host.tapRobot()).setup().get()
        control.findViewById<View>(R.id.btnSetting).performClick()
        val intent = shadowOf(control).nextStartedActivity
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
    }

    private fun SettingActivity.switch(id: Int) = findViewById<Switch>(id)

    /** Starts the app anew, as a new process would, and returns the switches it restored. */
    private fun restart(): Pair<Boolean, Boolean> {
        Host.reset()
        Host.launch()
        return Config.DEBUG_MODE to Config.FEEDBACK_MODE
    }

    @Test
    fun switchesShowConfigAndAChangeIsKeptForTheNextStart() {
        val settings = settings()
        assertFalse(settings.switch(R.id.swDebugMode).isChecked)
        assertTrue(settings.switch(R.id.swFeedbackMode).isChecked)

        // Each click flips its switch and Config at once: debug goes from off to on, feedback from
        // on to off.
        settings.switch(R.id.swDebugMode).performClick()
        settings.switch(R.id.swFeedbackMode).performClick()
        assertEquals(true to false, Config.DEBUG_MODE to Config.FEEDBACK_MODE)
        // Both changes survive a restart, so they were saved as well as set.
        assertEquals(true to false, restart())
    }

    @Test
    fun restoreSpinsTheImagesAndSavesTheDefaults() {
        val settings = settings()
        settings.switch(R.id.swDebugMode).performClick()
        settings.switch(R.id.swFeedbackMode).performClick()
        // Restore follows the two flips. It must spin both images, put the switches back to debug
        // off and feedback on, and save those values so a restart returns them.
        settings.findViewById<View>(R.id.btnRestore).performClick()
        assertTrue(settings.findViewById<View>(R.id.btnRestore).animation is RotateAnimation)
        assertTrue(settings.findViewById<View>(R.id.imageView).animation is RotateAnimation)
        assertFalse(settings.switch(R.id.swDebugMode).isChecked)
        assertTrue(settings.switch(R.id.swFeedbackMode).isChecked)
        assertEquals(false to true, restart())
    }

    @Test
    fun backClosesBannerSitsInItsContainerAndLinksOpen() {
        val settings = settings()
        val banner = settings.findViewById<LinearLayout>(R.id.banner_container)
        // The ad banner is added as the first child of its container.
        assertTrue(banner.getChildAt(0) is AdView)

        // Each link button starts a view intent for its own address.
        for ((id, link) in listOf(R.id.btnTele to "https://t.me/sampledev", R.id.btnFB to "https://m.me/sample.user")) {
            settings.findViewById<View>(id).performClick()
            val intent = shadowOf(settings).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(link), intent.data)
        }

        // The back button finishes the screen itself, with no dialog.
        settings.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(settings.isFinishing)
    }
}
