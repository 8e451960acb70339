/*
 * Turns the auth server's reply into the dongle's next step. onResponse parses the reply text as
 * JSON and reads its code; onError and every non-zero code end in refuse.
 */
package com.calbelio.app

import app.callbacks.ControlCommands
import app.update.UpdateCallback
import app.util.Logger
import org.json.JSONObject

/**
 * The auth server's reply to the dongle's activation packet (sendData 104). Code 0 activates: the
 * listener gets the version reply again (101), which brings the status back from the activation
 * notice. Any other code, an unreadable reply or no reply leaves the dongle not activated: the
 * notice is shown and the dongle is disconnected.
 */
class AuthCallback(private val listener: ControlCommands, private val controller: Controller) : UpdateCallback() {

    override fun onResponse(response: Any?) {
        // A reply that is null, is not JSON or has no code becomes -1, and -1 is handled as a
        // refusal.
        val code = try {
            JSONObject(response.toString()).optInt("code", -1)
        } catch (e: Exception) {
            -1
        }
        Logger.debug("auth reply $code")
        if (code == 0) {
            listener.sendStrings(101)
        } else {
            refuse()
        }
    }

    override fun onError(msg: String?) {
        Logger.error("auth failed: $msg")
        refuse()
    }

    /**
     * Used for both a refused reply and a failed request, so the user sees the notice before the
     * dongle is dropped.
     */
    private fun refuse() {
        controller.showMessage(App.requireInstance().getString(com.aufn.carplay.R.string.notice_activation))
        controller.disconnect()
    }
}
