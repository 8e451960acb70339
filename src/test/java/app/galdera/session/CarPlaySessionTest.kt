/*
 * Drives CarPlaySession only through parseStatusPacket and the sender and listener set in setUp.
 * The sender records each sent command and the listener records each callback as a line; the tests
 * compare those lists. JUnit builds a new test object for each test, so sent, events and session
 * start empty every time.
 */
package app.galdera.session

import app.callbacks.DataSource
import app.callbacks.DeviceController
import com.calbelio.b.BaseApplication
import dongle.DongleMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/**
 * The session rules: status packet decoding, the insert/remove codes and the carplayMode gates,
 * seen at the session's joins (what it sends to the dongle, what it tells its listener).
 */
@RunWith(RobolectricTestRunner::class)
class CarPlaySessionTest {
    private val sent = ArrayList<String>()
    private val events = ArrayList<String>()
    private val session = CarPlaySession()

    @Before
    fun setUp() {
        session.setSender(object : DataSource {
            override fun sendHeartbeat(): Int = 0
            override fun send(msg: DongleMessage) {
                val data = msg.payloadData!!
                // The command name is the run of lowercase letters and underscores at the start of
                // the payload. For carplay_start, the byte after its 13 letters is appended, so a
                // start with argument 0 reads carplay_start:0.
                sent.add(String(data, 0, msg.payloadLength).takeWhile { it in 'a'..'z' || it == '_' } +
                        if (String(data, 0, 13) == "carplay_start") ":" + data[13] else "")
            }
        })
        session.setCallback(object : DeviceController.ValueListener {
            override fun onVolumeChanged(value: Int) { events.add("volume $value") }
            override fun onScreenChanged(value: Int) { events.add("screen $value") }
            override fun onStateChanged(value: Int) { events.add("state $value") }
            override fun onTurnByTurnChanged(value: Int) { events.add("turnByTurn $value") }
            override fun onPhoneChanged(value: Int) { events.add("phone $value") }
            override fun onSpeechChanged(value: Int) { events.add("speech $value") }
            override fun onMainAudioChanged(value: Int) { events.add("mainAudio $value") }
            override fun onZoomChanged(value: Int) { events.add("zoom $value") }
            override fun onWorkStateChanged(state: Int) { events.add("work $state") }
        })
    }

    private fun packet(vararg fields: Int): ByteArray {
        val data = ByteArray(fields.size * 4)
        // Each field becomes four little-endian bytes, so 0x1234 becomes 34 12 00 00.
        for (i in fields.indices) for (b in 0 until 4) data[i * 4 + b] = (fields[i] shr (8 * b)).toByte()
        return data
    }

    @Test
    fun statusPacketReportsChangedFieldsOnly() {
        session.parseStatusPacket(packet(2, 1, 0, 5, 6, 1, 0x1234))
        // By index, field 0 is screen, 1 phone, 2 main audio, 3 speech, 5 turnByTurn and 6 state.
        // Index 2 holds 0 and is not reported, and index 4 raises no event. 0x1234 is reported as
        // 4660.
        assertEquals(listOf("screen 2", "phone 1", "speech 5", "turnByTurn 1", "state 4660"), events)
        events.clear()
        // Field four is reported when it changed, though field five did not; a short packet stops early.
        session.parseStatusPacket(packet(2, 1, 3, 9, 6))
        session.parseStatusPacket(packet(255))
        assertEquals(listOf("mainAudio 3", "speech 9", "screen 255"), events)
    }

    @Test
    fun aFailedWriteLeavesTheSessionFreeForOtherThreads() {
        session.setSender(object : DataSource {
            override fun sendHeartbeat(): Int = 0
            // Every send throws, so sendSetup fails partway.
            override fun send(msg: DongleMessage) = throw IllegalStateException("write failed")
        })
        session.setVideoSize(800, 480)
        runCatching { session.sendSetup(false) }
        runCatching { session.reset() }
        // A daemon thread, so a blocked reset cannot keep the test JVM alive; join waits at most 2
        // s.
        val other = thread(isDaemon = true) { runCatching { session.reset() } }
        other.join(2000)
        assertFalse("a reset on another thread is not blocked", other.isAlive)
    }

    @Test
    fun insertStartsCarPlayOnceAndRemoveStopsWithoutEvent() {
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 7))
        assertEquals(listOf("carplay_start:0"), sent)
        // The work event comes before the state event.
        assertEquals(listOf("work 1", "state 7"), events)
        // A Bluetooth insert while the USB one is current is ignored; removal sends no state event.
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 64))
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 8))
        assertEquals(listOf("carplay_start:0"), sent)
        // The ignored insert still reaches the listener as state 64, though nothing is sent.
        assertEquals(listOf("work 1", "state 7", "state 64"), events)
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 64))
        // After the removal, the same 64 insert is sent, with argument 7.
        assertEquals(listOf("carplay_start:0", "carplay_start:7"), sent)
    }

    @Test
    fun carplayModeGatesTheInserts() {
        val prefs = BaseApplication.appContextHolder.prefs
        // Mode 2 blocks the insert with state 7, mode 1 blocks the one with 64, and mode 0 lets 7
        // through.
        prefs.putInt("carplayMode", 2)
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 7))
        assertEquals(emptyList<String>(), sent)
        prefs.putInt("carplayMode", 1)
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 64))
        assertEquals(emptyList<String>(), sent)
        prefs.putInt("carplayMode", 0)
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 7))
        assertEquals(listOf("carplay_start:0"), sent)
        // the settings screen's Android-phone switch: the dongle is started with 1
        prefs.putBoolean("useAndroidAuto", true)
        // The earlier start is removed first, so the next 7 counts as a new insert.
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 8))
        session.parseStatusPacket(packet(0, 0, 0, 0, 0, 0, 7))
        assertEquals("carplay_start:1", sent.last())
    }
}
