/*
 * Holds app-wide settings as mutable fields of a companion object, so any code reads them as
 * Config.NAME without an instance. A write from anywhere changes the value for every later reader.
 * Most entries are one-letter strings in pairs that differ only in letter case, alongside two
 * Boolean flags and a header string.
 */
package com.sydaren.bluethoothapp.model

class Config {
    companion object{
        var DEBUG_MODE = false
        var AUTO_PILOT = "Q"
        var AUTO_PILOT_I = "q"
        var LEFT_PLAY = "P"
        var RIGHT_PLAY = "p"
        var LEVEL_HIGH = "O"
        var LEVEL_LOW = "o"
        var PREFIX = "\r"
        var LEFT_MOVE = "L"
        var LEFT_MOVE_SWITCH = "l"
        var RIGHT_MOVE = "R"
        var RIGHT_MOVE_SWITCH = "r"
        var FORWARD_MOVE = "F"
        var FORWARD_MOVE_SWITCH = "f"
        var BACKWARD_MOVE = "B"
        var BACKWARD_MOVE_SWITCH = "b"
        var SHOOT = "A"
        var SHOOT_I = "a"
        var HANDING = "J"
        var HANDING_I = "j"
        var GIVING = "K"
        var GIVING_I = "k"
        var CATCH = "G"
        var CATCH_I = "g"
        var PICK_UP = "H"
        var PICK_UP_I = "h"
        var EXPEND = "I"
        var EXPEND_I = "i"
        var LEFT_ROTATE = "M"
        var LEFT_ROTATE_SWITCH = "m"
        var RIGHT_ROTATE = "N"
        var RIGHT_ROTATE_SWITCH = "n"
        var AUTO_1 = "W"
        var AUTO_2 = "X"
        var AUTO_3 = "Y"
        var AUTO_4 = "Z"
        var AUTO_1_SWITCH = "w"
        var AUTO_2_SWITCH = "x"
        var AUTO_3_SWITCH = "y"
        var AUTO_4_SWITCH = "z"
        /**
         * Shares the value "A" with SHOOT, so the two cannot be told apart by value alone.
         */
        var PRE_ANGLE = "A"
        var PRE_SPEED = "s"
        var STOP = "S"
        var KILL = "E"
        var PRE_ANGLE_SPEED = "U"
        var HEADER = "#Hijacker v1.0"

        var FEEDBACK_MODE = true
        /**
         * These four reuse letters from above: "x" and "X" match AUTO_2_SWITCH and AUTO_2, and "i"
         * and "I" match EXPEND_I and EXPEND.
         */
        var ROTATE_MODE_OFF = "x"
        var ROTATE_MODE_ON = "X"
        var REPEAT_MODE_OFF = "i"
        var REPEAT_MODE_ON = "I"
        var ads_interstitial_id = "YOUR_INTERSTITIAL_PLACEMENT_ID"
        var ads_banner_id_1 = "YOUR_BANNER_PLACEMENT_ID_1"
        var ads_banner_id_2 = "YOUR_BANNER_PLACEMENT_ID_2"
    }
}
