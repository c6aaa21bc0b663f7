/*
 * Binds a list of JSON day records into history rows. Each row shows the day number and a bar
 * whose horizontal weight is that day's km divided by SessionStore.dailyLimit. onCreateViewHolder
 * inflates the row and builds its binding by looking up each required child in turn.
 * onBindViewHolder sets the text, the bar weight, the border colour and the selected background.
 * selectedPosition is the only adapter state read during binding, and each row's click goes to
 * HistoryItemClickListener with this adapter, the row's position and its item.
 */
package app.ui.history

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.veltemex.m2eapp.data.SessionStore
import app.databinding.ListItemHomeHistoryBinding
import com.veltemex.m2eapp.R
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import support.SupportUtils

class HistoryAdapter(
    owner: AppCompatActivity,
    val items: List<JSONObject>,
    val listener: OnItemClickListener
) : RecyclerView.Adapter<BaseHistoryViewHolder>() {

    /**
     * Row index drawn with the selected background; NO_POSITION matches no row, so no row is
     * highlighted until this is set.
     */
    var selectedPosition: Int = RecyclerView.NO_POSITION

    interface OnItemClickListener {
        fun onItemClick(item: JSONObject, position: Int)
    }

    inner class HistoryViewHolder(val binding: ListItemHomeHistoryBinding) :
        BaseHistoryViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_home_history, parent, false)
        // ID terakhir yang dicari, untuk pesan error bila view tidak ditemukan
        var missingId = R.id.barView
        /**
         * Each child is looked up only after the previous one was found, and missingId is advanced
         * just before each lookup, so on failure it names the first absent view.
         */
        val barView = SupportUtils.findChildViewById(view, R.id.barView)
        if (barView != null) {
            missingId = R.id.constraintLayoutBar
            val constraintLayoutBar = SupportUtils.findChildViewById(view, R.id.constraintLayoutBar) as ConstraintLayout?
            if (constraintLayoutBar != null) {
                missingId = R.id.imageViewSelectedBg
                val imageViewSelectedBg = SupportUtils.findChildViewById(view, R.id.imageViewSelectedBg) as AppCompatImageView?
                if (imageViewSelectedBg != null) {
                    missingId = R.id.textMonthDayNumber
                    val textMonthDayNumber = SupportUtils.findChildViewById(view, R.id.textMonthDayNumber) as AppCompatTextView?
                    if (textMonthDayNumber != null) {
                        missingId = R.id.viewBottomBorder
                        val viewBottomBorder = SupportUtils.findChildViewById(view, R.id.viewBottomBorder)
                        if (viewBottomBorder != null) {
                            val binding = ListItemHomeHistoryBinding(
                                view as ConstraintLayout,
                                barView,
                                constraintLayoutBar,
                                imageViewSelectedBg,
                                textMonthDayNumber,
                                viewBottomBorder
                            )
                            return HistoryViewHolder(binding)
                        }
                    }
                }
            }
        }
        /**
         * Reached when any lookup returned null; the exception text carries the full resource name
         * of that missing ID.
         */
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onBindViewHolder(holder: BaseHistoryViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns HistoryViewHolder.
        val viewHolder = holder as HistoryViewHolder
        val item = items[position]

        // Reset first because holders are recycled; only the row matching selectedPosition turns
        // it back on below.
        viewHolder.binding.imageViewSelectedBg.visibility = View.GONE
        // Shows the last hyphen-separated part of the date string plus a trailing space, so a
        // value ending in -07 shows "07 ".
        viewHolder.binding.textMonthDayNumber.text = item.getString("date").split("-").last() + " "
        val km = item.getDouble("km")
        // Fraction of the daily limit: 2.5 km against a limit of 5 gives 0.5, which becomes the
        // bar's horizontal weight; zero km uses 0.02 instead, so the weight is never 0.
        val progress = km / SessionStore.dailyLimit
        val weight = if (progress == 0.0) 0.02 else progress

        val layoutParams = viewHolder.binding.constraintLayoutBar.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.horizontalWeight = weight.toFloat()
        viewHolder.binding.constraintLayoutBar.layoutParams = layoutParams

        // Only a progress of exactly 1.0 gets the #00FFA3 border; any other value takes
        // R.color.footer.
        if (progress == 1.0) {
            viewHolder.binding.viewBottomBorder.setBackgroundColor(Color.parseColor("#00FFA3"))
        } else {
            // A recycled holder may still carry the goal colour from another day.
            viewHolder.binding.viewBottomBorder.setBackgroundResource(R.color.footer)
        }

        if (selectedPosition == position) {
            viewHolder.binding.imageViewSelectedBg.visibility = View.VISIBLE
        }

        // The listener is rebuilt on every bind, so it carries this bind's position and item.
        viewHolder.binding.root.setOnClickListener(HistoryItemClickListener(this, position, item))
    }

    override fun getItemCount() = items.size
}
