/*
 * Wraps the private "PREF" SharedPreferences file. share builds a fresh instance on every call,
 * init copies the stored debug and feedback flags into Config, and saveBoolean writes one flag
 * back. Callers use the DEBUG_MODE and FEEDBACK_MODE getters, so reads and writes agree on key
 * names.
 */
package com.sydaren.bluethoothapp

import android.content.Context
import android.content.SharedPreferences
import com.sydaren.bluethoothapp.model.Config

class Userdefault private constructor(context: Context)
 {
    companion object Factory{
        private var DEBUG_MODE_KEY = "DEBUG_MODE"
        private var FEEDBACK_MODE_KEY = "FEEDBACK_MODE"
        fun share(context:Context):Userdefault{
            return Userdefault(context)
        }

        val DEBUG_MODE: String
            get() {
                return DEBUG_MODE_KEY
            }
        val FEEDBACK_MODE: String
            get() {
                return FEEDBACK_MODE_KEY
            }

    }
    val FILENAME: String = "PREF"
    var context: Context = context
    var PRE: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null

    init {
        PRE = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
        editor = PRE!!.edit()
    }

    // Loads the stored switches into Config
    fun init() {
        var debug_mode = PRE!!.getBoolean(DEBUG_MODE_KEY, false)
        // When nothing is stored, the defaults match the restore state: debug off, feedback on.
        var feedback_mode = PRE!!.getBoolean(FEEDBACK_MODE_KEY, true)
        Config.DEBUG_MODE = debug_mode
        Config.FEEDBACK_MODE = feedback_mode
    }

    fun saveBoolean(key: String, value: Boolean) {
        editor!!.putBoolean(key, value)
        // apply writes to disk asynchronously, but later reads through this preferences file see
        // the new value at once.
        editor!!.apply()
    }
}
