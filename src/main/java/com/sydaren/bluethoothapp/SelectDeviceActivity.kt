/*
 * Lists the phone's paired Bluetooth devices and, when one is tapped, opens ControlActivity with
 * that device's address and label as intent extras. Userdefault's init runs first, before any
 * Bluetooth check, so the switch restore that the tests check happens even when Bluetooth is
 * missing or off. Bluetooth state is read once, in onCreate.
 */
package com.sydaren.bluethoothapp

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.sydaren.bluethoothapp.model.Device

class SelectDeviceActivity : AppCompatActivity() {
    companion object {
        /**
         * Keys under which the tapped device's address and label travel to ControlActivity.
         */
        const val EXTRA_ADDRESS = "Device_address"
        const val EXTRA_NAME = "Device_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_device_layout)
        Userdefault.share(this).init()

        val adapter = BluetoothAdapter.getDefaultAdapter()
        // With no adapter or Bluetooth off, only the status text changes and the list is left with
        // no adapter, so nothing can be tapped.
        if (adapter == null || !adapter.isEnabled) {
            findViewById<TextView>(R.id.txvStatus).text =
                if (adapter == null) "This device has no Bluetooth" else "Bluetooth is off"
            return
        }
        findViewById<TextView>(R.id.txvStatus).text = "Paired devices"
        // A device with no name is labelled by its address, so it can still be told apart in the
        // list.
        val devices = adapter.bondedDevices.map { Device(it.name ?: it.address, it.address) }
        findViewById<ListView>(R.id.listDevices).apply {
            // The list shows labels in the same order as devices, so a tapped position indexes the
            // matching Device below.
            this.adapter = ArrayAdapter(this@SelectDeviceActivity, android.R.layout.simple_list_item_1, devices.map { it.name })
            setOnItemClickListener { _, _, position, _ ->
                val intent = Intent(this@SelectDeviceActivity, ControlActivity::class.java)
                intent.putExtra(EXTRA_ADDRESS, devices[position].mac)
                intent.putExtra(EXTRA_NAME, devices[position].name)
                startActivity(intent)
            }
        }
    }
}
