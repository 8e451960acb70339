package app.galdera.state

import app.callbacks.DeviceController
import app.util.Logger
import com.calbelio.phonemodule.PhoneBaseService

/**
 * Decodes the state byte of a Galdera status payload and turns it into
 * remote-audio changes on the phone module and events for the attached
 * [DeviceController.ValueListener].
 */
class StateDispatcher {

    /** Receives the outgoing events. */
    private var listener: DeviceController.ValueListener? = null

    /**
     * Parse the state byte at index 7 of [data] and dispatch the matching
     * action.
     */
    fun dispatchState(data: ByteArray) {
        // Index 7 is read below, so a shorter payload is dropped without a log or an event.
        if (data.size < 8) {
            return
        }
        val stateByte = data[7]
        Logger.debug("galdera state:" + stateByte.toInt())
        when (stateByte.toInt()) {
            0x1 -> {
                // nothing to do
            }
            0x2 -> setConnected(true)
            0x3 -> setConnected(false)
            0x4 -> setPhoneMode(false)
            0x5 -> setPhoneMode(true)
            // State 6 resets the phone module directly and sends no listener event.
            0x6 -> PhoneBaseService.instance.reset()
            else -> Logger.error("unKnown state:" + stateByte.toInt())
        }
    }

    /** Switches remote audio and reports the connection event (9 or 8) to the listener. */
    fun setConnected(connected: Boolean) {
        // With no listener set, nothing happens here, not even the remote-audio switch.
        val sink = listener ?: return
        val evt: Int
        if (connected) {
            PhoneBaseService.instance.setRemoteAudio(true)
            evt = 9
        } else {
            val phoneModule = PhoneBaseService.instance
            phoneModule.setRemoteAudio(false)
            phoneModule.stopCarPlay()
            evt = 8
        }
        sink.onStateChanged(evt)
    }

    /** Reports the phone-mode change to the listener. */
    fun setPhoneMode(phoneMode: Boolean) {
        val sink = listener ?: return
        // The screen state gets 1 when phone mode is left and 0 when it is entered. The state
        // event then gets 4 or 6.
        sink.onScreenChanged(if (!phoneMode) 1 else 0)
        sink.onStateChanged(if (phoneMode) 0x6 else 0x4)
    }

    /** Inject the consumer that receives outgoing control events. */
    fun setListener(listener: DeviceController.ValueListener?) {
        this.listener = listener
    }
}
