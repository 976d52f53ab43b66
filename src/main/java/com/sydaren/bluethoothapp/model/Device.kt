/*
 * Pairs a device name with its MAC string; data-class equality compares both fields.
 */
package com.sydaren.bluethoothapp.model

data class Device(
        var name: String,
        var mac: String
)
