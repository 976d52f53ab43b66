/*
 * Names three operation modes as enum constants with no fields or methods of their own.
 */
package com.sydaren.bluethoothapp.model

enum class OperationMode {
    REPEAT_MODE,
    SWITCH_MODE,
    DEFAULT

}
