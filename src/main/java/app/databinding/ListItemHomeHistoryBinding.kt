package app.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

/** The views of list_item_home_history. */
class ListItemHomeHistoryBinding(
    val root: ConstraintLayout,
    val barView: View,
    val constraintLayoutBar: ConstraintLayout,
    val imageViewSelectedBg: AppCompatImageView,
    val textMonthDayNumber: AppCompatTextView,
    val viewBottomBorder: View,
)
