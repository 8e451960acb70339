package com.calbelio.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.view.KeyEvent
import app.event.KeyEvents
import app.util.Logger
import com.calbelio.app.Controller
import com.calbelio.app.R
import com.calbelio.app.utils.KeyCodeMapper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Keeps the app running in the foreground (started by AppHandler message 1; notification id 9291,
 * titled like App's notification tag) and takes the key events posted on the EventBus: the action and
 * code of each (e.g. "AK87", "EcarxKey7", "android.intent.action.MEDIA_BUTTON87" from the media-button
 * broadcast it receives while it runs) are mapped by KeyCodeMapper and handed to the
 * Controller; unknown keys (-1) are dropped.
 */
class CoreService : Service() {

    private val mediaButtonReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
            if (keyEvent.action != KeyEvent.ACTION_DOWN) return
            val key = KeyEvents()
            key.action = intent.action
            key.keyCode = keyEvent.keyCode
            EventBus.getDefault().post(key)
        }
    }

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        val filter = IntentFilter(Intent.ACTION_MEDIA_BUTTON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mediaButtonReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(mediaButtonReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug("core service start ${intent?.getStringExtra("extra")}")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel("core", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "core")
        } else {
            Notification.Builder(this)
        }
        val notification = builder.setContentTitle(getString(R.string.app_name) + " Running")
            .setSmallIcon(applicationInfo.icon)
            .build()
        startForeground(9291, notification)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unregisterReceiver(mediaButtonReceiver)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    @Subscribe
    fun onKeyEvent(event: KeyEvents) {
        val key = KeyCodeMapper.mapKeyCode(event.action + event.keyCode)
        if (key == -1) return
        Controller.getInstance().handleKeyEvent(key.toByte(), event.keyStatus.toByte())
    }
}
