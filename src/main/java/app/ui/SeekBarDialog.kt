/*
 * Shows a dialog that picks an integer in min..max with a seek bar whose progress is an offset
 * from min. Each progress change updates currentValue, userChanged and the notice text, which can
 * be scaled to one decimal. On dismiss the value may be rounded down to a multiple of five, and it
 * reaches the listener only if the bar moved after setup. If min >= max or min < 0, the dialog
 * only logs an error and gets no view or dismiss listener.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.SeekBar
import android.widget.TextView
import com.calbelio.app.Controller
import com.calbelio.app.R
import com.calbelio.app.utils.DialogUtils
import app.util.Logger

class SeekBarDialog(context: Context, min: Int, max: Int, value: Int, noticeString: String,
                    private var listener: ValueListener?, snapToFive: Boolean, scale: Float? = null) : AlertDialog(context) {

    /**
     * Set only in onProgressChanged, so its starting 0 is never reported: notifyOnDismiss checks
     * userChanged first.
     */
    private var currentValue = 0
    private var startValue: Int = value
    private var userChanged = false

    init {
        if (min >= max || min < 0) {
            Logger.error("Error value $min $max")
        } else {
            //若value超过min,max范围，就选择最近的值
            if (value < min) {
                // Clamps to the nearest bound: with min 10, max 50 and value 70 the bar starts at
                // 50, which is progress 40.
                startValue = min
            } else if (value > max) {
                startValue = max
            }

            val layout = layoutInflater.inflate(R.layout.layout_mydialog, null)
            val text = layout.findViewById<TextView>(R.id.noticeText)
            val bar = layout.findViewById<SeekBar>(R.id.seekBar)

            setView(layout)
            // The bar counts from 0, so its range is the width max - min, and onProgressChanged
            // adds min back.
            bar.max = max - min
            bar.progress = startValue - min
            if (scale != null) {
                text.text = String.format(noticeString, formatValue(startValue * scale))
            } else {
                text.text = String.format(noticeString, startValue)
            }
            // Registered after progress is set, so the starting position does not count as a user
            // change.
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onStopTrackingTouch(seekBar: SeekBar) {}

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    userChanged = true
                    currentValue = progress + min
                    if (scale != null) {
                        text.text = String.format(noticeString, formatValue(currentValue * scale))
                    } else {
                        text.text = String.format(noticeString, currentValue)
                    }
                }
            })

            setOnDismissListener { dialog ->
                notifyOnDismiss(snapToFive, this@SeekBarDialog, dialog)
            }
        }
    }

    fun formatValue(value: Float): String {
        return String.format("%.1f", value)
    }

    /**
     * Blocks window focus while show() runs and allows it again afterwards, then applies immersive
     * mode using the controller's system-bar setting.
     */
    fun showFullscreen() {
        this.window?.let {
            DialogUtils.blockWindowFocus(it)
        }

        this.show()

        this.window?.let {
            DialogUtils.allowWindowFocus(it)
            DialogUtils.setImmersiveMode(it, Controller.getInstance().isShowSystemBars())
        }
    }

    interface ValueListener {
        fun onValueSelected(value: Int)
    }

    companion object {

        private fun notifyOnDismiss(needSnapToFive: Boolean, dialog: SeekBarDialog, dialogInterface: DialogInterface) {
            // Values are never negative here, so this rounds down: 23 becomes 20 and 25 stays 25.
            if (needSnapToFive && dialog.currentValue % 5 != 0) {
                dialog.currentValue = dialog.currentValue / 5 * 5
            }

            if (dialog.userChanged) {
                dialog.listener?.onValueSelected(dialog.currentValue)
            }
        }
    }
}
