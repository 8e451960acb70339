/*
 * Decides which of two tagged fragments in main_fragment is visible, based on
 * Controller.isProjecting and DecoderManager.currentMode. onCreate adds the no-device fragment
 * once, registers for UiEvents on the EventBus and registers as the decoder change listener.
 * showCurrentFragment then adds or removes the surface fragment, and a decoder change replaces an
 * existing surface fragment in one transaction. The resumed state is also passed to App and
 * AppHandler, and key presses are forwarded on the EventBus.
 */
package com.calbelio.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.event.KeyEvents
import app.event.UiEvents
import app.util.Logger
import com.calbelio.app.App
import com.calbelio.app.AppHandler
import com.calbelio.app.Controller
import com.calbelio.app.R
import com.calbelio.app.decoder.DecoderManager
import com.calbelio.app.fragments.GLSurfaceFragment
import com.calbelio.app.fragments.NoDeviceFragment
import com.calbelio.app.fragments.SurfaceViewFragment
import com.calbelio.b.constants.Constants.DECODERS
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The launcher. NoDeviceFragment stays added; while the controller projects, a surface fragment
 * for the current decoder (SurfaceView for CODEC, GL for the stream decoders) is added over it and
 * the no-device fragment is hidden. Each UiEvents and each decoder change re-checks which shows.
 */
class MainFragmentActivity : AppCompatActivity(), DecoderManager.DecoderChangeListener {
    companion object {
        /**
         * The tags let the fragments be found again after the activity is recreated.
         */
        private const val TAG_NO_DEVICE = "noDevice"
        private const val TAG_SURFACE = "surface"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        Logger.debug("main activity ${intent.getStringExtra("tag")}")
        App.requireInstance().setCurrentActivity(this)
        DecoderManager.setDecoderChangeListener(this)
        // After recreation the fragment manager has already restored the tagged fragment, so it is
        // added only when missing. commitNow makes it findable before showCurrentFragment runs
        // below.
        if (supportFragmentManager.findFragmentByTag(TAG_NO_DEVICE) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.main_fragment, NoDeviceFragment(), TAG_NO_DEVICE)
                .commitNow()
        }
        // Registration comes after the no-device fragment exists, because showCurrentFragment
        // returns early without it.
        EventBus.getDefault().register(this)
        showCurrentFragment()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it. The fragment check runs again
        // because the projecting state may have changed.
        setIntent(intent)
        Logger.debug("main activity again ${intent.getStringExtra("tag")}")
        showCurrentFragment()
    }

    /** The busy flag says that the launcher is in front; message 11 refreshes the dongle session. */
    override fun onResume() {
        super.onResume()
        App.requireInstance().setBusy(true)
        AppHandler.requireInstance().sendEmptyMessage(11)
    }

    override fun onPause() {
        // Cleared before super.onPause, so the flag is already false as the activity leaves the
        // front.
        App.requireInstance().setBusy(false)
        super.onPause()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Wheel and media keys go out as KeyEvents "AK<code>"; CoreService maps them for the phone.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val key = KeyEvents()
        key.action = "AK"
        key.keyCode = keyCode
        EventBus.getDefault().post(key)
        // The key is posted and still passed to super, so the system's own key handling still
        // happens.
        return super.onKeyDown(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStateChanged(ev: UiEvents) {
        showCurrentFragment()
    }

    /**
     * A surface fragment of the old kind is swapped for one of the new kind.
     */
    override fun onDecoderChanged(mode: DECODERS) {
        // Fragment transactions must run on the UI thread, so the swap is posted there. With no
        // surface fragment present nothing is swapped, and the next showCurrentFragment builds the
        // right kind.
        runOnUiThread {
            val surface = supportFragmentManager.findFragmentByTag(TAG_SURFACE) ?: return@runOnUiThread
            // Removing and adding in one transaction keeps two surface fragments from being
            // present at once. commitNowAllowingStateLoss lets the transaction run even after the
            // state is saved.
            supportFragmentManager.beginTransaction()
                .remove(surface)
                .add(R.id.main_fragment, createSurfaceFragment(), TAG_SURFACE)
                .commitNowAllowingStateLoss()
        }
    }

    private fun createSurfaceFragment(): Fragment {
        // Only CODEC gets a SurfaceView; every other mode, e.g. FFMPEG, gets the GL fragment.
        return if (DecoderManager.currentMode == DECODERS.CODEC) SurfaceViewFragment() else GLSurfaceFragment()
    }

    private fun showCurrentFragment() {
        // Nothing can be decided until onCreate has added the no-device fragment.
        val noDevice = supportFragmentManager.findFragmentByTag(TAG_NO_DEVICE) ?: return
        val surface = supportFragmentManager.findFragmentByTag(TAG_SURFACE)
        val projecting = Controller.getInstance().isProjecting()
        // Only the two mismatched cases act. Projecting with no surface adds one and hides the
        // no-device fragment; not projecting with a surface removes it and shows the no-device
        // fragment again. The matching cases change nothing, so repeated UiEvents leave the
        // fragments as they are.
        if (projecting && surface == null) {
            Logger.debug("show surface for ${DecoderManager.currentMode}")
            supportFragmentManager.beginTransaction()
                .add(R.id.main_fragment, createSurfaceFragment(), TAG_SURFACE)
                .hide(noDevice)
                .commitNowAllowingStateLoss()
        } else if (!projecting && surface != null) {
            Logger.debug("show no device")
            supportFragmentManager.beginTransaction()
                .remove(surface)
                .show(noDevice)
                .commitNowAllowingStateLoss()
        }
    }
}
