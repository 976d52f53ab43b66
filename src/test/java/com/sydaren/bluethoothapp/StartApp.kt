package com.sydaren.bluethoothapp

import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app on the host, Robolectric standing in for the phone and its shadow Bluetooth
 * socket for the robot. Kept out of the normal test run; `mvn -q test -Dtest=StartApp` starts it, and
 * -Drobots="Name=AA:BB:CC:DD:EE:FF,Other=..." -Dpick=N choose the paired robots and the one tapped.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val robots = System.getProperty("robots", "Robot A=00:11:22:33:44:55,Robot B=66:77:88:99:AA:BB")
            .split(",").map { it.substringBefore("=") to it.substringAfter("=") }
        Host.pair(*robots.toTypedArray())

        val list = Host.launch()
        val adapter = list.findViewById<ListView>(R.id.listDevices).adapter
        println("Device list: " + (0 until adapter.count).map { adapter.getItem(it) })
        val pick = System.getProperty("pick", "0").toInt()
        println("Tapping ${adapter.getItem(pick)}")

        val control = Robolectric.buildActivity(ControlActivity::class.java, Host.tapRobot(pick, list)).setup().get()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        Thread.sleep(500)
        Host.idleUntil { true }
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        println("Monitor:\n" + control.findViewById<TextView>(R.id.txvMonitor).text)
        if (ControlActivity.m_isConnected) println("Robot received: " + Host.received())
        Host.reset()
    }
}
