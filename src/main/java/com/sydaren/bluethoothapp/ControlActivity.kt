/*
 * Drives a Bluetooth-controlled robot from one screen: it opens an RFCOMM socket to the device
 * address passed in the intent, then turns taps, holds, switches and seek bars into short command
 * strings written to that socket. Held direction buttons repeat their command through a per-button
 * TaskTimer and raise the shared pause flag, while a separate stopTaskTimer sends STOP on each
 * tick whenever pause is clear, so STOP keeps flowing unless a button is held. Socket, connection
 * flag, timers and mode live in the companion object and are shared by the activity, its touch
 * listeners and the nested ConnectToDevice task. Commands reach the socket only after
 * ConnectToDevice has set m_isConnected; before that sendCommand returns quietly. Optional
 * feedback polling reads lines from the socket into a capped text transcript that setMonitorText
 * also uses for status and debug output.
 */
package com.sydaren.bluethoothapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_1
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_1_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_2
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_2_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_3
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_3_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_4
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_4_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_PILOT
import com.sydaren.bluethoothapp.model.Config.Companion.AUTO_PILOT_I
import com.sydaren.bluethoothapp.model.Config.Companion.BACKWARD_MOVE
import com.sydaren.bluethoothapp.model.Config.Companion.BACKWARD_MOVE_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.CATCH
import com.sydaren.bluethoothapp.model.Config.Companion.CATCH_I
import com.sydaren.bluethoothapp.model.Config.Companion.DEBUG_MODE
import com.sydaren.bluethoothapp.model.Config.Companion.EXPEND
import com.sydaren.bluethoothapp.model.Config.Companion.EXPEND_I
import com.sydaren.bluethoothapp.model.Config.Companion.FEEDBACK_MODE
import com.sydaren.bluethoothapp.model.Config.Companion.FORWARD_MOVE
import com.sydaren.bluethoothapp.model.Config.Companion.FORWARD_MOVE_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.GIVING
import com.sydaren.bluethoothapp.model.Config.Companion.GIVING_I
import com.sydaren.bluethoothapp.model.Config.Companion.HANDING
import com.sydaren.bluethoothapp.model.Config.Companion.HANDING_I
import com.sydaren.bluethoothapp.model.Config.Companion.HEADER
import com.sydaren.bluethoothapp.model.Config.Companion.KILL
import com.sydaren.bluethoothapp.model.Config.Companion.LEFT_MOVE
import com.sydaren.bluethoothapp.model.Config.Companion.LEFT_MOVE_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.LEFT_PLAY
import com.sydaren.bluethoothapp.model.Config.Companion.LEFT_ROTATE
import com.sydaren.bluethoothapp.model.Config.Companion.LEFT_ROTATE_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.LEVEL_HIGH
import com.sydaren.bluethoothapp.model.Config.Companion.LEVEL_LOW
import com.sydaren.bluethoothapp.model.Config.Companion.PICK_UP
import com.sydaren.bluethoothapp.model.Config.Companion.PICK_UP_I
import com.sydaren.bluethoothapp.model.Config.Companion.RIGHT_MOVE
import com.sydaren.bluethoothapp.model.Config.Companion.RIGHT_MOVE_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.RIGHT_PLAY
import com.sydaren.bluethoothapp.model.Config.Companion.RIGHT_ROTATE
import com.sydaren.bluethoothapp.model.Config.Companion.RIGHT_ROTATE_SWITCH
import com.sydaren.bluethoothapp.model.Config.Companion.SHOOT
import com.sydaren.bluethoothapp.model.Config.Companion.SHOOT_I
import com.sydaren.bluethoothapp.model.Config.Companion.STOP
import com.sydaren.bluethoothapp.model.OperationMode
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import org.jetbrains.anko.toast

class ControlActivity : AppCompatActivity() {
    lateinit var timer: Timer

    /**
     * Kept in the companion so the nested ConnectToDevice, which is not an inner class, can read
     * and set the address, socket, progress bar and connection flag directly without an activity
     * reference.
     */
    companion object {
        var cmd: String? = null
        lateinit var m_progress: ProgressBar
        lateinit var m_address: String
        lateinit var m_name: String
        lateinit var m_bluetoothAdapter: BluetoothAdapter
        /**
         * ConnectToDevice.onPostExecute sets this true and disconnect sets it false after a
         * successful close; sendCommand and readCommand need both this flag and a non-null socket
         * before touching the streams.
         */
        var m_isConnected = false
        var m_bluetoothSocket: BluetoothSocket? = null

        /**
         * Service UUID handed to createInsecureRfcommSocketToServiceRecord; the remote device must
         * expose a service under this UUID for connect() to succeed.
         */
        var m_myUUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Whole transcript shown in txvMonitor; setMonitorText appends to it and restarts it once
         * it passes 600 characters.
         */
        var monitorString = ""

        /**
         * readTaskTimer polls the socket input when FEEDBACK_MODE is on and stopTaskTimer drives
         * the periodic STOP; onDestroy stops both.
         */
        val readTaskTimer: TaskTimer = TaskTimer()
        val stopTaskTimer: TaskTimer = TaskTimer()
        /**
         * Timer used by btnActionDown; null means no repeat is running, which is how btnActionDown
         * avoids starting a second one while the first is alive.
         */
        var temp_timer: Timer? = null
        var timeCount = 0
        val timeOut = 10

        /**
         * Period in milliseconds for btnActionDown's fixed-rate repeat: 50 gives about 20 sends
         * per second.
         */
        var rate: Long = 50

        /**
         * Raised while a held button is repeating its own command; the STOP task in scheduleTask
         * sends nothing while it is true.
         */
        var pause = false

        /**
         * btnSwitchMode sets SWITCH_MODE on press and DEFAULT on release; the movement, rotate and
         * shoot handlers read it at the moment they fire to choose their command variant.
         */
        var operationMode: OperationMode = OperationMode.DEFAULT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.control_layout)

        // Address and name come as extras from SelectDeviceActivity; ConnectToDevice reads
        // m_address to find the remote device.
        m_progress = findViewById<ProgressBar>(R.id.progress)
        m_address = intent.getStringExtra(SelectDeviceActivity.EXTRA_ADDRESS)
        m_name = intent.getStringExtra(SelectDeviceActivity.EXTRA_NAME)

        findViewById<TextView>(R.id.txvMonitor).apply {
            // Lets the user scroll the transcript by touch; setMonitorText also scrolls it to the
            // newest line from code.
            movementMethod = ScrollingMovementMethod()
        }

        m_progress.visibility = View.VISIBLE

        // Both timers start before the connection exists; until ConnectToDevice succeeds,
        // sendCommand and readCommand return before touching the socket, so early ticks have no
        // effect on it.
        scheduleTask()
        scheduleReadingTask()
        initBtn()
        setMonitorText(HEADER)

        setMonitorText("Connecting to ${m_name}")

        // The callback is set before execute(); onPostExecute calls it on the main thread, which
        // is why it can show toasts and update the transcript directly.
        ConnectToDevice(this).apply {
            onPostConnecting = { success ->
                if (success) {
                    toast("Connected Success")
                    setMonitorText("Connected to $m_name")
                    MediaPlayer.create(this@ControlActivity, R.raw.connected_sound).apply {
                        // Releases the player once the chime finishes, since no reference to it is
                        // kept.
                        setOnCompletionListener { it.release() }
                    }.start()
                } else {
                    toast("Cannot connect to $m_name")
                    setMonitorText("Cannot connect to $m_name")
                }
            }
        }.execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTaskTimer.stop()
        readTaskTimer.stop()
    }

    override fun onBackPressed() {
        // Only the positive button leaves; No and any other choice just close the dialog, so the
        // back press is swallowed.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The default back handling finishes the activity, and onDestroy then stops
                    // the shared timers.
                    super.onBackPressed()
                }
                DialogInterface.BUTTON_NEGATIVE -> {

                }
                else -> {

                }
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure?")
            .setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show()
    }

    /**
     * Wires the controls once: toggles keep their state in the view tag, holdable buttons each own
     * a TaskTimer for the repeat, and the commands sent here all go through sendCommand.
     */
    fun initBtn() {

        findViewById<Button>(R.id.btnSetting).setOnClickListener {
            Intent(this, SettingActivity::class.java).let { startActivity(it) }
        }

        // Long press wipes the transcript back to the header; returning true consumes the press so
        // no click follows.
        findViewById<TextView>(R.id.txvMonitor).setOnLongClickListener {
            monitorString = ">$HEADER\n"
            findViewById<TextView>(R.id.txvMonitor).text = monitorString
            return@setOnLongClickListener true
        }

        findViewById<Button>(R.id.control_led_disconnect).apply {
            setOnClickListener {
                setMonitorText("Disconnecting to $m_name")
                disconnect()
            }
        }


        // Shoot picks its variant from operationMode when tapped: SHOOT_I while btnSwitchMode is
        // held, SHOOT otherwise.
        findViewById<Button>(R.id.btnShoot).setOnClickListener {
            when (operationMode) {
                OperationMode.SWITCH_MODE -> sendCommand(SHOOT_I)
                else -> sendCommand(SHOOT)
            }
        }
        // Tag toggle used by this and the next four buttons: the tag must start as a value whose
        // text parses as an Int, with 0 meaning off. A first tap on tag 0 stores 1 and sends
        // CATCH; the next stores 0 and sends CATCH_I, so taps alternate the pair. After the first
        // tap the tag holds an Int, so later parses succeed.
        findViewById<Button>(R.id.btnCatch).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                sendCommand(CATCH)
            } else {
                it.tag = 0
                sendCommand(CATCH_I)
            }
        }

        findViewById<Button>(R.id.btnExpend).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                sendCommand(EXPEND)
            } else {
                it.tag = 0
                sendCommand(EXPEND_I)
            }
        }

        findViewById<Button>(R.id.btnPickUp).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                sendCommand(PICK_UP)
            } else {
                it.tag = 0
                sendCommand(PICK_UP_I)
            }
        }

        findViewById<Button>(R.id.btnServo).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                sendCommand(HANDING)
            } else {
                it.tag = 0
                sendCommand(HANDING_I)
            }
        }
        findViewById<Button>(R.id.btnGive).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                sendCommand(GIVING)
            } else {
                it.tag = 0
                sendCommand(GIVING_I)
            }
        }

        // Held, this button flips the direction and action controls to their SWITCH variants and
        // tints their icons orange; on release both revert.
        findViewById<Button>(R.id.btnSwitchMode).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    operationMode = OperationMode.SWITCH_MODE

                    updateSwitchingUI(true)
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    updateSwitchingUI(false)
                    // Only ACTION_UP or ACTION_CANCEL restores DEFAULT. Returning false skips the
                    // view's own handling of the release; other events go to onTouchEvent so the
                    // pressed state still draws.
                    operationMode = OperationMode.DEFAULT

                    return false
                }
                return v!!.onTouchEvent(event)
            }
        })

        // Holding Break repeats KILL through its own TaskTimer and raises pause; this press does
        // not depend on operationMode.
        findViewById<Button>(R.id.btnBreak).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    sendCommandAndPause(v, taskTimer, KILL)
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    // Release stops the repeat and sends one STOP, which also clears pause so the
                    // periodic STOP resumes.
                    stopSendingTask(v, taskTimer)
                }
                // Passing each event on to the view keeps its pressed-state drawing and click
                // detection working; the other hold buttons below do the same.
                return v!!.onTouchEvent(event)
            }
        })

        // Speed goes out as plain decimal text: dragging to 42 sends "42", and releasing the thumb
        // sends "42" again.
        findViewById<SeekBar>(R.id.seekSpeed).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                sendCommand("${seekBar?.progress}")
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setMonitorText("Speed <= $progress")
                // fromUser is ignored, so progress set from code also logs and sends the value.
                sendCommand("$progress")
            }
        })

        // Only the end positions matter here: with a max of 10, releasing at 10 sends LEVEL_HIGH,
        // at 0 sends LEVEL_LOW, and at 7 sends nothing.
        findViewById<SeekBar>(R.id.seekProgress).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar == null) return
                if (seekBar.progress == seekBar.max) sendCommand(LEVEL_HIGH)
                else if (seekBar.progress == 0) sendCommand(LEVEL_LOW)
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }
        })

        // The checked-change listener also fires when the switch is changed from code, so such a
        // change also sends AUTO_PILOT or AUTO_PILOT_I.
        findViewById<Switch>(R.id.swAutoPilot).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                setMonitorText("Auto Pilot ON")
                sendCommand(AUTO_PILOT)
            } else {
                setMonitorText("Auto Pilot OFF")
                sendCommand(AUTO_PILOT_I)
            }
        }

        // Checked selects RIGHT_PLAY, unchecked LEFT_PLAY; each flip sends one command.
        findViewById<Switch>(R.id.swLR).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                sendCommand(RIGHT_PLAY)
            } else {
                sendCommand(LEFT_PLAY)
            }
        }

        // Same tag toggle as the action buttons, plus isSelected so a selector drawable can show
        // the state: tag 1 and selected after AUTO_1, tag 0 and unselected after AUTO_1_SWITCH.
        // The other three Auto buttons repeat this with their own pair.
        findViewById<Button>(R.id.btnAuto1).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                it.isSelected = true
                sendCommand(AUTO_1)
            } else {
                it.tag = 0
                it.isSelected = false
                sendCommand(AUTO_1_SWITCH)
            }
        }

        findViewById<Button>(R.id.btnAuto2).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                it.isSelected = true
                sendCommand(AUTO_2)
            } else {
                it.tag = 0
                it.isSelected = false
                sendCommand(AUTO_2_SWITCH)
            }
        }

        findViewById<Button>(R.id.btnAuto3).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                it.isSelected = true
                sendCommand(AUTO_3)
            } else {
                it.tag = 0
                it.isSelected = false
                sendCommand(AUTO_3_SWITCH)
            }
        }

        findViewById<Button>(R.id.btnAuto4).setOnClickListener {
            if (it.tag.toString().toInt() == 0) {
                it.tag = 1
                it.isSelected = true
                sendCommand(AUTO_4)
            } else {
                it.tag = 0
                it.isSelected = false
                sendCommand(AUTO_4_SWITCH)
            }
        }


        // Holding repeats LEFT_ROTATE, or LEFT_ROTATE_SWITCH while btnSwitchMode is held; the
        // variant is fixed at press time, so flipping the mode mid-hold does not change it.
        findViewById<Button>(R.id.btnAutoRotateLeft).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    // Any mode other than SWITCH_MODE and DEFAULT starts nothing, yet release
                    // still sends STOP and clears pause.
                    when (operationMode) {
                        OperationMode.SWITCH_MODE -> sendCommandAndPause(v, taskTimer, LEFT_ROTATE_SWITCH)
                        OperationMode.DEFAULT -> sendCommandAndPause(v, taskTimer, LEFT_ROTATE)
                        else -> {

                        }
                    }
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    stopSendingTask(v, taskTimer)
                }
                return v!!.onTouchEvent(event)
            }
        })

        findViewById<Button>(R.id.btnAutoRotateRight).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    when (operationMode) {
                        OperationMode.SWITCH_MODE -> sendCommandAndPause(v, taskTimer, RIGHT_ROTATE_SWITCH)
                        OperationMode.DEFAULT -> sendCommandAndPause(v, taskTimer, RIGHT_ROTATE)
                        else -> {

                        }
                    }

                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    stopSendingTask(v, taskTimer)
                }
                return v!!.onTouchEvent(event)
            }
        })

        // Unlike the rotate and side buttons, any mode that is not SWITCH_MODE falls back to the
        // plain FORWARD_MOVE.
        findViewById<Button>(R.id.btnForward).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    when (operationMode) {
                        OperationMode.SWITCH_MODE -> sendCommandAndPause(v, taskTimer, FORWARD_MOVE_SWITCH)
                        else -> {
                            sendCommandAndPause(v, taskTimer, FORWARD_MOVE)
                        }
                    }
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    taskTimer.stop()
                    stopSendingTask(v, taskTimer)
                }
                return v!!.onTouchEvent(event)
            }
        })

        // Mirrors Forward with BACKWARD_MOVE and BACKWARD_MOVE_SWITCH.
        findViewById<Button>(R.id.btnBackward).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    when (operationMode) {
                        OperationMode.SWITCH_MODE -> sendCommandAndPause(v, taskTimer, BACKWARD_MOVE_SWITCH)
                        else -> {
                            sendCommandAndPause(v, taskTimer, BACKWARD_MOVE)
                        }
                    }
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    stopSendingTask(v, taskTimer)
                }
                return v!!.onTouchEvent(event)
            }
        })

        // Left and Right follow the rotate buttons: only SWITCH_MODE and DEFAULT start a repeat.
        findViewById<Button>(R.id.btnLeft).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    when (operationMode) {
                        OperationMode.SWITCH_MODE -> sendCommandAndPause(v, taskTimer, LEFT_MOVE_SWITCH)
                        OperationMode.DEFAULT -> sendCommandAndPause(v, taskTimer, LEFT_MOVE)
                        else -> {

                        }
                    }

                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    stopSendingTask(v, taskTimer)
                }
                return v!!.onTouchEvent(event)
            }
        })

        findViewById<Button>(R.id.btnRight).setOnTouchListener(object : View.OnTouchListener {
            private val taskTimer = TaskTimer()

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    when (operationMode) {
                        OperationMode.SWITCH_MODE -> sendCommandAndPause(v, taskTimer, RIGHT_MOVE_SWITCH)
                        OperationMode.DEFAULT -> sendCommandAndPause(v, taskTimer, RIGHT_MOVE)
                        else -> {

                        }
                    }

                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    stopSendingTask(v, taskTimer)
                }
                return v!!.onTouchEvent(event)
            }
        })

    }

    /**
     * Starts a java.util.Timer repeat of cmd at the rate period and raises pause so the periodic
     * STOP stays quiet; the Timer runs its task on its own thread, not the main thread.
     */
    fun btnActionDown(v: View?, cmd: String) {
        pause = true
        // A second call while the repeat runs changes nothing, including the command: the first
        // cmd keeps being sent.
        if (temp_timer == null) {
            temp_timer = Timer()
            // Delay 0 sends at once, then every rate milliseconds, with fixed-rate catch-up when a
            // run starts late.
            temp_timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    sendCommand(cmd)
                    setMonitorText(cmd)
                }
            }, 0, rate)
        }

    }

    /**
     * Ends the repeat, sends one STOP and clears pause, letting the periodic STOP resume.
     */
    fun btnActionUp(v: View?) {
        temp_timer?.cancel()
        // Cleared because a cancelled Timer cannot take new tasks; the next btnActionDown must
        // build a fresh one.
        temp_timer = null
        sendCommand(STOP)
        pause = false
    }

    /**
     * Tag 0 marks the view selected and any other parseable tag clears it; a tag whose text is not
     * an Int throws NumberFormatException.
     */
    fun resetBtnState(v: View) {
        if (v.tag.toString().toInt() == 0) {
            v.isSelected = true
        } else {
            v.isSelected = false
        }
    }

    /**
     * The robot gets STOP on every stopTaskTimer tick unless a held button has set pause; that
     * flag is what keeps a held command from being cut off.
     */
    fun scheduleTask() {
        stopTaskTimer.start({
            if (pause == false) {
                sendCommand(STOP)
            }
        })
    }

    /**
     * Reads FEEDBACK_MODE once per call, so a later change to it starts or stops polling only when
     * this runs again.
     */
    fun scheduleReadingTask() {
        if (FEEDBACK_MODE) {
            // readCommand runs each tick, with 300 given as the interval argument.
            readTaskTimer.start({ readCommand() }, 300)
        } else {
            readTaskTimer.stop()
        }
    }


    /**
     * Tints the eight action icons orange while switch mode is held and back to colorPrimaryDark
     * otherwise; the default of false makes a bare call restore normal colors.
     */
    fun updateSwitchingUI(on: Boolean = false) {
        if (on) {
            findViewById<ImageView>(R.id.imvForward).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvBackward).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvBreak).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvShoot).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvAutoRotateLeft).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvAutoRotateRight).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvLeft).setColorFilter(getColor(R.color.orange))
            findViewById<ImageView>(R.id.imvRight).setColorFilter(getColor(R.color.orange))
        } else {
            findViewById<ImageView>(R.id.imvForward).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvBackward).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvBreak).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvShoot).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvAutoRotateLeft).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvAutoRotateRight).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvLeft).setColorFilter(getColor(R.color.colorPrimaryDark))
            findViewById<ImageView>(R.id.imvRight).setColorFilter(getColor(R.color.colorPrimaryDark))
        }

    }

    /**
     * Steps seekProgress by one and wraps: with max 4, progress 3 becomes 4 and progress 4 goes
     * back to 0. Nothing is sent, since that bar's onProgressChanged is empty and only releasing
     * its thumb sends.
     */
    fun setStep() {
        if ((findViewById<SeekBar>(R.id.seekProgress).progress + 1) > findViewById<SeekBar>(R.id.seekProgress).max) {
            findViewById<SeekBar>(R.id.seekProgress).progress = 0
        } else {
            findViewById<SeekBar>(R.id.seekProgress).progress += 1
        }
    }


    /**
     * Appends one line to the transcript, shows it, then scrolls so the newest line is visible.
     */
    fun setMonitorText(text: String) {

        monitorString += "\n>" + text
        // Once appending pushes the text past 600 characters, the transcript restarts as the
        // header, a clear marker and the newest line: at 590 characters, adding a 20-character
        // entry makes 612 and keeps only that entry.
        if (monitorString.length > 600) {
            monitorString = "$HEADER\n>clear\n>" + text
        }
        // Each entry brings its own newline and > marker, so one more > is added in front for the
        // first line.
        findViewById<TextView>(R.id.txvMonitor).text = ">" + monitorString


        findViewById<TextView>(R.id.txvMonitor).let { monitor ->
            if (monitor.layout != null) {
                try {
                    // With the last line ending at 900, scrollY 200 and height 500, this scrolls
                    // by 230 to scrollY 430, showing 430 to 930 and leaving 30 pixels below the
                    // last line.
                    findViewById<TextView>(R.id.txvMonitor).scrollBy(
                        0,
                        monitor.layout.getLineBottom(monitor.lineCount - 1) - monitor.scrollY - monitor.height + 30
                    )
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * The one write path used by this activity's buttons, seek bars, switches and timers.
     */
    private fun sendCommand(input: String) {
        // Non-STOP commands reach the debug log even with no connection; leaving STOP out keeps
        // the periodic STOP from filling the transcript.
        if (input != STOP) debugging(input)
        if (!m_isConnected || m_bluetoothSocket == null) return
        if (m_bluetoothSocket != null) {
            try {
                // The text goes out as UTF-8 bytes with no separator or line ending, so speed 42
                // is written as the two bytes of "42".
                m_bluetoothSocket!!.outputStream.write(input.toByteArray())
            } catch (e: IOException) {
                // Write failures are only printed; the caller is not told and m_isConnected stays
                // true.
                e.printStackTrace()
            }
        }

    }

    /**
     * Raises pause first so a STOP tick cannot cut in, then has the button's own TaskTimer call
     * sendCommand with input each tick, logging it under the RUNNING tag.
     */
    private fun sendCommandAndPause(view: View?, taskTimer: TaskTimer, input: String) {
        pause = true
        taskTimer.start({
            Log.d("RUNNING", input)
            sendCommand(input)
        })
    }

    /**
     * The STOP goes out once, right away, whatever the periodic task is doing; clearing pause then
     * hands control back to scheduleTask.
     */
    fun stopSendingTask(v: View?, taskTimer: TaskTimer) {
        taskTimer.stop()
        sendCommand(STOP)
        pause = false
    }

    /**
     * Drains the lines already waiting on the socket and adds each to the transcript; with nothing
     * waiting it returns at once.
     */
    fun readCommand() {
        if (!m_isConnected || m_bluetoothSocket == null) return

        if (m_bluetoothSocket != null) {
            try {
                m_bluetoothSocket!!.inputStream.apply {
                    val reader = BufferedReader(InputStreamReader(this))
                    // ready() keeps the poll from blocking when nothing has arrived; every line
                    // already buffered is shown before the reader is dropped.
                    while (reader.ready()) {
                        val message = reader.readLine()
                        setMonitorText(message.trim())
                    }
                }


            } catch (e: Exception) {
                setMonitorText(e.message!!)
                e.printStackTrace()
            }
        }
    }

    /**
     * Echoes commands to the transcript only when DEBUG_MODE is on.
     */
    private fun debugging(text: String) {
        if (DEBUG_MODE) {
            setMonitorText(text)
        }
    }

    /**
     * Closes the socket, clears the shared state and finishes the activity, which then stops the
     * timers in onDestroy.
     */
    private fun disconnect() {
        if (m_bluetoothSocket != null) {
            try {
                m_bluetoothSocket!!.close()
                // Socket and flag are cleared only after close() returns; if it throws, both keep
                // their old values.
                m_bluetoothSocket = null
                m_isConnected = false
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        findViewById<TextView>(R.id.txvMonitor).text = "Disconnected from $m_name"
        finish()
    }


    /**
     * Opens the RFCOMM connection off the main thread and reports the outcome through
     * onPostConnecting.
     */
    class ConnectToDevice(private val context: Context) : AsyncTask<Void, Void, String>() {
        /**
         * Starts true and is cleared only by a failed connect, so a run that skips connecting
         * because a socket is already open still counts as success.
         */
        private var connectSuccess: Boolean = true
        var onPostConnecting: ((success: Boolean) -> Unit)? = null

        /**
         * onPreExecute runs on the main thread, so the progress bar can be shown here.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            m_progress.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): String? {
            try {
                // Connects only when there is no socket or the flag is false; otherwise the
                // existing socket is kept.
                if (m_bluetoothSocket == null || !m_isConnected) {
                    m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    val device: BluetoothDevice = m_bluetoothAdapter.getRemoteDevice(m_address)
                    m_bluetoothSocket =
                        device.createInsecureRfcommSocketToServiceRecord(m_myUUID)
                    // Discovery is cancelled before connect() because an active scan slows down a
                    // connection attempt.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
                    // connect() blocks until the link is up or fails with IOException, which is
                    // why this runs in doInBackground.
                    m_bluetoothSocket!!.connect()
                }
            } catch (e: IOException) {
                // On failure the half-made socket is closed with any close error ignored, and
                // connectSuccess tells onPostExecute not to set the flag.
                connectSuccess = false
                try {
                    m_bluetoothSocket?.close()
                } catch (closeError: IOException) {
                }
                e.printStackTrace()
            }
            return null
        }

        /**
         * Runs on the main thread: hides the progress bar, then calls back with the final flag.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                m_progress.visibility = View.GONE
            } catch (e: Exception) {
            }
            // On failure the callback receives the current m_isConnected rather than a fixed
            // false; on success the flag is set first, so it receives true.
            if (!connectSuccess) onPostConnecting?.invoke(m_isConnected)
            else {
                m_isConnected = true
                onPostConnecting?.invoke(m_isConnected)
            }
        }
    }
}
