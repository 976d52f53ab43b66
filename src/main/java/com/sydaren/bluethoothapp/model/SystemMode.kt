/*
 * Names two system modes, AUTO and DEFAULT, as plain enum constants without fields.
 */
package com.sydaren.bluethoothapp.model

enum class SystemMode {
    AUTO,
    DEFAULT
}
