/*
 * Inflates the dialog_multiplier layout without a parent and looks up its close image and three
 * text views once, while the binding is built. The private constructor leaves inflate as the only
 * way in.
 */
package com.veltemex.m2eapp.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.veltemex.m2eapp.R

/** The views of dialog_multiplier. */
class DialogMultiplierBinding private constructor(val root: ConstraintLayout) {
    val imageViewClose: AppCompatImageView = root.findViewById(R.id.imageViewClose)
    val textViewMultiplierValue: AppCompatTextView = root.findViewById(R.id.textViewMultiplierValue)
    val textViewCurrentMultiplier: AppCompatTextView = root.findViewById(R.id.textViewCurrentMultiplier)
    val textViewKilometres: AppCompatTextView = root.findViewById(R.id.textViewKilometres)

    companion object {
        // With a null parent, the root's own layout parameters from the XML are not applied. The
        // cast throws if the layout's root is not a ConstraintLayout.
        fun inflate(inflater: LayoutInflater) =
            DialogMultiplierBinding(inflater.inflate(R.layout.dialog_multiplier, null, false) as ConstraintLayout)
    }
}
