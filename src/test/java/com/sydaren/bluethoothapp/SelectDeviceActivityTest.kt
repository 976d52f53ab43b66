/*
 * Checks the device list as the launcher starts it through Host.launch. It shows the paired
 * robots' names, and a tap yields an intent for ControlActivity carrying the tapped robot's
 * address and name. Each start restores the saved debug and feedback switches into Config, and the
 * status text explains a disabled or missing Bluetooth. Shadow Bluetooth state is set before each
 * launch, because onCreate reads it only once.
 */
package com.sydaren.bluethoothapp

import android.bluetooth.BluetoothAdapter
import android.widget.ListView
import android.widget.TextView
import com.sydaren.bluethoothapp.model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class SelectDeviceActivityTest {
    @After
    fun tearDown() = Host.reset()

    @Test
    fun launcherListsPairedRobotsAndATapOpensControlWithAddressAndName() {
        Host.pair("Robot A" to "00:11:22:33:44:55", "Robot B" to "66:77:88:99:AA:BB")
        val list = Host.launch()
        val adapter = list.findViewById<ListView>(R.id.listDevices).adapter
        // Compared as a set, since the list follows the paired devices' set order rather than the
        // order they were paired in.
        assertEquals(setOf("Robot A", "Robot B"), (0 until adapter.count).map { adapter.getItem(it) }.toSet())

        // Robot B's position is found by its label, so the test does not depend on that order.
        val intent = Host.tapRobot((0 until adapter.count).first { adapter.getItem(it) == "Robot B" }, list)
        assertEquals(ControlActivity::class.java.name, intent.component!!.className)
        assertEquals("66:77:88:99:AA:BB", intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS))
        assertEquals("Robot B", intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME))
    }

    @Test
    fun startRestoresSavedSwitchesIntoConfigOrTheirDefaults() {
        // No robots are paired: Bluetooth is on and the list stays empty.
        Host.pair()
        // Config is set away from its defaults with nothing saved yet, so the launch must reset it
        // to debug off and feedback on.
        Config.DEBUG_MODE = true
        Config.FEEDBACK_MODE = false
        Host.launch()
        assertEquals(false to true, Config.DEBUG_MODE to Config.FEEDBACK_MODE)

        // Once saved values exist, the next launch loads them in place of the defaults.
        Userdefault.share(RuntimeEnvironment.getApplication()).saveBoolean(Userdefault.DEBUG_MODE, true)
        Userdefault.share(RuntimeEnvironment.getApplication()).saveBoolean(Userdefault.FEEDBACK_MODE, false)
        Host.launch()
        assertEquals(true to false, Config.DEBUG_MODE to Config.FEEDBACK_MODE)
    }

    @Test
    fun saysSoWhenBluetoothIsOffOrMissing() {
        Host.pair("Robot A" to "00:11:22:33:44:55")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = Host.launch()
        assertEquals("Bluetooth is off", off.findViewById<TextView>(R.id.txvStatus).text.toString())
        // onCreate returns before setting an adapter, so the list has none.
        assertEquals(null, off.findViewById<ListView>(R.id.listDevices).adapter)

        // With Bluetooth unsupported the default adapter is null, which selects the other message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val none = Host.launch()
        assertEquals("This device has no Bluetooth", none.findViewById<TextView>(R.id.txvStatus).text.toString())
    }
}
