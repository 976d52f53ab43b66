/*
 * Drives ControlActivity through Host: each test pairs one robot, "Robot A", taps it in the device
 * list, waits for the connection, and reads the bytes the activity wrote to the shadow socket.
 * ControlActivity keeps its connection, socket, monitor text and timers in static fields, so
 * tearDown's Host.reset must run after every test. Sending happens on the app's own timer threads,
 * so tests sleep in real time and match with regexes that allow a send in flight. Host.received
 * drains the socket's output, so each call returns only what arrived since the previous one.
 */
package com.sydaren.bluethoothapp

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.sydaren.bluethoothapp.model.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {
    /**
     * Set by the MediaPlayer create listener; it stays null if the activity never creates a
     * player.
     */
    private var sound: ShadowMediaPlayer? = null

    @Before
    fun setUp() {
        Host.pair("Robot A" to "00:11:22:33:44:55")
        // Registered before any activity is built, so the player created on connect is the one
        // captured.
        ShadowMediaPlayer.setCreateListener { _, shadow -> sound = shadow }
    }

    @After
    fun tearDown() = Host.reset()

    /** The control screen as the device list opens it, once connected, with nothing received yet. */
    private fun connected(): ControlActivity {
        // Uses the intent the list tap really produced, then pumps the main looper until the
        // activity reports it is connected.
        val control = Robolectric.buildActivity(ControlActivity::class.java, Host.tapRobot()).setup().get()
        Host.idleUntil { ControlActivity.m_isConnected }
        // Drains the stops already sent while connecting, so each test starts with an empty
        // buffer.
        Host.received()
        return control
    }

    private fun ControlActivity.monitor() = findViewById<TextView>(R.id.txvMonitor).text.toString()

    /**
     * Both timestamps are now and y is 0; only the action and x vary between calls.
     */
    private fun touch(view: View, action: Int, x: Float = 0f) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 0f, 0))

    /** Holds [id] for a while and releases it (or has the gesture cancelled); returns what the robot got while held and after. */
    private fun ControlActivity.hold(id: Int, end: Int = MotionEvent.ACTION_UP): Pair<String, String> {
        // The press and release fall on either side of a 200 ms window whose bytes show what the
        // robot gets while the button is held; the 120 ms after release shows what follows it.
        touch(findViewById(id), MotionEvent.ACTION_DOWN)
        Thread.sleep(100)
        Host.received() // a STOP already under way at the press may land after the first letter
        Thread.sleep(200)
        val held = Host.received()
        touch(findViewById(id), end)
        Thread.sleep(120)
        return held to Host.received()
    }

    /**
     * Keep-alive stops can land between clicks at any time, so every S is removed and only the
     * command letters remain.
     */
    private fun ControlActivity.click(id: Int): String {
        findViewById<View>(id).performClick()
        return Host.received().replace("S", "")
    }

    @Test
    fun connectShowsProgressThenToastMonitorAndSound() {
        val control = connected()
        assertEquals(View.GONE, control.findViewById<ProgressBar>(R.id.progress).visibility)
        assertEquals("Connected Success", ShadowToast.getTextOfLatestToast())
        assertTrue(control.monitor().endsWith(">Connecting to Robot A\n>Connected to Robot A"))
        assertTrue(sound!!.isReallyPlaying)
    }

    @Test
    fun connectingWithBluetoothOffFails() {
        val intent = Host.tapRobot()
        // Bluetooth goes off after the tap but before the control screen is built, so the list
        // still offers the robot and only the connection fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val control = Robolectric.buildActivity(ControlActivity::class.java, intent).setup().get()
        Host.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cannot connect to Robot A", ShadowToast.getTextOfLatestToast())
        assertTrue(control.monitor().endsWith(">Cannot connect to Robot A"))
        assertFalse(ControlActivity.m_isConnected)
        // A failed connection must not create the connected sound's player.
        assertEquals(null, sound)
    }

    @Test
    fun keepAliveSendsStopEveryTickWhileNothingIsHeld() {
        connected()
        Thread.sleep(300)
        // With nothing pressed for 300 ms, every byte is a stop, and at least three arrive.
        assertTrue(Regex("S{3,}").matches(Host.received()))
    }

    @Test
    fun holdingADriveButtonRepeatsItsLetterUntilReleaseLowercaseWhileSwitchIsHeld() {
        val control = connected()
        val switch = control.findViewById<View>(R.id.btnSwitchMode)
        // The first letter is sent normally and the second while the switch is held; the break
        // sends E in both modes.
        for ((id, letters) in listOf(R.id.btnForward to "Ff", R.id.btnBackward to "Bb", R.id.btnLeft to "Ll",
            R.id.btnRight to "Rr", R.id.btnAutoRotateLeft to "Mm", R.id.btnAutoRotateRight to "Nn", R.id.btnBreak to "EE")) {
            val (held, released) = control.hold(id)
            assertTrue("$held", Regex("${letters[0]}{3,}").matches(held))
            // a send under way at the release may land on either side of its S
            assertTrue("$released", Regex("${letters[0]}?S${letters[0]}?S+").matches(released))
            // a cancelled gesture ends like a release, for the button and the switch alike
            touch(switch, MotionEvent.ACTION_DOWN)
            val (switched, cancelled) = control.hold(id, MotionEvent.ACTION_CANCEL)
            // Cancelling the switch ends the mode before the next button in the loop.
            touch(switch, MotionEvent.ACTION_CANCEL)
            assertTrue("$switched", Regex("${letters[1]}{3,}").matches(switched))
            assertTrue("$cancelled", Regex("${letters[1]}?S${letters[1]}?S+").matches(cancelled))
        }
    }

    @Test
    fun switchModeTintsTheArrowsOrangeWhileHeldAndShootsLowercase() {
        val control = connected()
        val arrows = listOf(R.id.imvForward, R.id.imvBackward, R.id.imvBreak, R.id.imvShoot, R.id.imvAutoRotateLeft,
            R.id.imvAutoRotateRight, R.id.imvLeft, R.id.imvRight).map { control.findViewById<ImageView>(it) }
        // Builds the expected filter the same way, from a colour resource and SRC_ATOP, so it can
        // be compared with each arrow's filter.
        fun tint(color: Int) = PorterDuffColorFilter(control.getColor(color), PorterDuff.Mode.SRC_ATOP)
        val switch = control.findViewById<View>(R.id.btnSwitchMode)

        touch(switch, MotionEvent.ACTION_DOWN)
        arrows.forEach { assertEquals(tint(R.color.orange), it.colorFilter) }
        assertEquals("a", control.click(R.id.btnShoot))
        touch(switch, MotionEvent.ACTION_UP)
        arrows.forEach { assertEquals(tint(R.color.colorPrimaryDark), it.colorFilter) }
        assertEquals("A", control.click(R.id.btnShoot))
    }

    @Test
    fun armButtonsAlternateTheirTwoLetters() {
        val control = connected()
        for ((id, letters) in listOf(R.id.btnCatch to "Gg", R.id.btnExpend to "Ii", R.id.btnPickUp to "Hh",
            R.id.btnServo to "Jj", R.id.btnGive to "Kk")) {
            // Four clicks alternate, so catch sends G, g, G, g, which joins to "GgGg", the letters
            // twice.
            assertEquals(letters + letters, (1..4).joinToString("") { control.click(id) })
        }
    }

    @Test
    fun autoProgramsToggleTheirLetterAndSelection() {
        val control = connected()
        for ((id, letters) in listOf(R.id.btnAuto1 to "Ww", R.id.btnAuto2 to "Xx", R.id.btnAuto3 to "Yy",
            R.id.btnAuto4 to "Zz")) {
            // The first click sends the upper-case letter and selects the button; the second sends
            // the lower-case letter and deselects it.
            assertEquals(letters.take(1), control.click(id))
            assertTrue(control.findViewById<View>(id).isSelected)
            assertEquals(letters.drop(1), control.click(id))
            assertFalse(control.findViewById<View>(id).isSelected)
        }
    }

    @Test
    fun speedSendsEachStep() {
        val control = connected()
        // Setting progress from code is enough to send the new value, and the monitor records it
        // as "Speed <= 3".
        control.findViewById<SeekBar>(R.id.seekSpeed).progress = 3
        assertEquals("3", Host.received().replace("S", ""))
        assertTrue(control.monitor().endsWith(">Speed <= 3"))
    }

    @Test
    fun levelSendsOnlyAtTheEnds() {
        val control = connected()
        val level = control.findViewById<SeekBar>(R.id.seekProgress)
        // A press and release at x. A point past the right edge snaps to max and sends "O", the
        // middle sends nothing, and a point left of zero sends "o".
        fun release(x: Float): String {
            touch(level, MotionEvent.ACTION_DOWN, x)
            touch(level, MotionEvent.ACTION_UP, x)
            return Host.received().replace("S", "")
        }
        assertEquals("O", release(level.width + 100f))
        assertEquals(level.max, level.progress)
        assertEquals("", release(level.width / 2f))
        assertEquals("o", release(-100f))
        assertEquals(0, level.progress)
    }

    @Test
    fun autoPilotAndSideSwitches() {
        val control = connected()
        // Auto pilot sends Q and then q. The side switch starts the other way round: its first
        // click sends p.
        assertEquals("Q", control.click(R.id.swAutoPilot))
        assertTrue(control.monitor().endsWith(">Auto Pilot ON"))
        assertEquals("q", control.click(R.id.swAutoPilot))
        assertTrue(control.monitor().endsWith(">Auto Pilot OFF"))
        assertEquals("p", control.click(R.id.swLR))
        assertEquals("P", control.click(R.id.swLR))
    }

    @Test
    fun monitorRestartsPast600CharactersAndALongPressClearsIt() {
        val control = connected()
        // The padding is sized from the current monitor text, so the result lands at 601
        // characters; the next line, "last", then pushes the text past 600 and it starts over with
        // the header, a "clear" line and "last".
        control.setMonitorText("x".repeat(600 - ControlActivity.monitorString.length - 2))
        assertEquals(1 + 600, control.monitor().length)
        control.setMonitorText("last")
        assertEquals(">#Hijacker v1.0\n>clear\n>last", control.monitor())

        // A long press leaves only the header line.
        control.findViewById<View>(R.id.txvMonitor).performLongClick()
        assertEquals(">#Hijacker v1.0\n", control.monitor())
    }

    @Test
    fun debugModeEchoesEachCommandButStop() {
        val control = connected()
        // The switch is turned on only after connecting, so only the commands below are echoed.
        Config.DEBUG_MODE = true
        control.click(R.id.btnShoot)
        control.hold(R.id.btnForward)
        // Runs the main looper once more, so monitor updates posted from the send threads show up.
        Host.idleUntil { true }
        val echoed = control.monitor().substringAfter("Connected to Robot A\n").lines()
        assertEquals(">A", echoed.first())
        // After the shoot echo every line is ">F": the held forward is echoed each time, while the
        // stops around it never are.
        assertTrue(echoed.drop(1).all { it == ">F" })
    }

    @Test
    fun feedbackModeShowsEachLineTheRobotSends() {
        val control = connected()
        // Bytes written here reach the activity as if the robot sent them; feedback mode is on
        // because reset turns it on.
        val robot = shadowOf(ControlActivity.m_bluetoothSocket).inputStreamFeeder
        robot.write("OK 1\n".toByteArray())
        Host.idleUntil { control.monitor().endsWith(">OK 1") }
        // Two lines in one write must still show as two monitor lines, in order.
        robot.write("OK 2\nOK 3\n".toByteArray())
        Host.idleUntil { control.monitor().endsWith(">OK 1\n>OK 2\n>OK 3") }
    }

    @Test
    fun disconnectClosesTheSocketAndGoesBack() {
        val control = connected()
        val socket = ControlActivity.m_bluetoothSocket!!
        control.findViewById<View>(R.id.control_led_disconnect).performClick()
        assertFalse(socket.isConnected)
        assertFalse(ControlActivity.m_isConnected)
        // Disconnecting replaces the whole monitor text rather than appending a line.
        assertEquals("Disconnected from Robot A", control.monitor())
        assertTrue(control.isFinishing)
    }

    @Test
    fun backAsksFirstNoStaysYesLeaves() {
        val control = connected()
        // Back only shows a dialog; declining keeps the screen, and a second back shows the dialog
        // again, where accepting finishes the screen.
        control.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idleUntil { true }
        assertFalse(control.isFinishing)
        control.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { true }
        assertTrue(control.isFinishing)
    }
}
