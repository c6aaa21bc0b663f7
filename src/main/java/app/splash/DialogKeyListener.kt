package app.splash

import android.content.DialogInterface
import android.view.KeyEvent

/** Consumes BACK, so the dialog stays until one of its buttons is used. */
class DialogKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK
}
