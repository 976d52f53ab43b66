package com.sydaren.bluethoothapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import com.sydaren.bluethoothapp.model.Config
import com.sydaren.bluethoothapp.model.OperationMode
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The host's part of a run: the phone's Bluetooth, its paired robots, and a fresh process's static state. */
object Host {
    /** Bluetooth on, the given robots (name to address) paired, and media info so the connected sound loads. */
    fun pair(vararg robots: Pair<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(robots.map { (name, address) ->
            adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        }.toSet())
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.connected_sound}"),
            ShadowMediaPlayer.MediaInfo(250, 0)
        )
    }

    /** Starts the app as the phone's launcher does: the manifest's launcher activity, the device list. */
    fun launch(): SelectDeviceActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        check(launcher.component!!.className == SelectDeviceActivity::class.java.name) { "launcher: ${launcher.component}" }
        return Robolectric.buildActivity(SelectDeviceActivity::class.java, launcher).setup().get()
    }

    /** Taps the robot at [position] of the device list (a new start unless given); returns the intent it starts. */
    fun tapRobot(position: Int = 0, list: SelectDeviceActivity = launch()): Intent {
        val listView = list.findViewById<ListView>(R.id.listDevices)
        listView.performItemClick(listView.getChildAt(position), position, 0)
        return shadowOf(list).nextStartedActivity
    }

    /** Runs the main looper until [done] holds; the app's timers and AsyncTask run on their own threads. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** What the robot has received since the last call. */
    fun received(): String {
        val sink = shadowOf(ControlActivity.m_bluetoothSocket).outputStreamSink
        val bytes = ByteArray(sink.available())
        sink.read(bytes, 0, bytes.size)
        return String(bytes)
    }

    /** The static state as a new process has it: timers stopped, no socket, default switches. */
    fun reset() {
        ControlActivity.stopTaskTimer.stop()
        ControlActivity.readTaskTimer.stop()
        ControlActivity.m_bluetoothSocket = null
        ControlActivity.m_isConnected = false
        ControlActivity.monitorString = ""
        ControlActivity.pause = false
        ControlActivity.operationMode = OperationMode.DEFAULT
        Config.DEBUG_MODE = false
        Config.FEEDBACK_MODE = true
    }
}
