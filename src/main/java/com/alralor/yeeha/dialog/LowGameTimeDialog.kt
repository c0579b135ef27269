/*
 * Builds a non-cancellable dialog from a layout resource, with an optional message and an optional
 * confirm callback. The nested Builder collects both values, and build() inflates the layout,
 * fills in the text and wires the three image buttons. The setters must be called before build(),
 * because values set afterwards are never applied to a dialog that already exists.
 */
package com.alralor.yeeha.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alralor.yeeha.R

class LowGameTimeDialog(context: Context, themeResId: Int): Dialog(context, themeResId) {
    class Builder(private val context: Context) {

        /**
         * Left null, the layout's own text stays in place.
         */
        private var message: String? = null
        private var confirmListener: DialogInterface.OnClickListener? = null

        fun setMessage(message: String?) {
            this.message = message
        }

        fun build(): LowGameTimeDialog {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialog = LowGameTimeDialog(context, R.style.NoBgDialog)
            val layout: View = inflater.inflate(R.layout.dialog_low_game_time, null)

            dialog.addContentView(
                layout,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )

            message?.let {
                val textView = layout.findViewById<TextView>(R.id.text_content)
                textView.text = it
            }

            // Without a listener the confirm image gets no click handler, so tapping it does
            // nothing.
            confirmListener?.let {
                layout.findViewById<ImageView>(R.id.img_confirm)
                    .setOnClickListener { onConfirmClick(this, dialog, it) }
            }

            // Close and later both only dismiss; with setCancelable(false) below, back presses and
            // outside taps do not dismiss.
            layout.findViewById<ImageView>(R.id.img_close_dialog)
                .setOnClickListener { onCloseClick(dialog, it) }

            layout.findViewById<ImageView>(R.id.img_later)
                .setOnClickListener { onLaterClick(dialog, it) }

            dialog.setContentView(layout)
            dialog.setCancelable(false)

            return dialog
        }

        fun setConfirmListener(listener: DialogInterface.OnClickListener): LowGameTimeDialog.Builder {
            confirmListener = listener
            return this
        }

        /**
         * The !! holds because this handler is attached only when confirmListener was non-null;
         * the listener receives BUTTON_POSITIVE as the button id.
         */
        private fun onConfirmClick(builder: Builder, dialog: LowGameTimeDialog, view: View) {
            builder.confirmListener!!.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        }

        private fun onCloseClick(dialog: LowGameTimeDialog, view: View) {
            dialog.dismiss()
        }

        private fun onLaterClick(dialog: LowGameTimeDialog, view: View) {
            dialog.dismiss()
        }
    }
}
