package app.ui.history

import android.view.View
import org.json.JSONObject

/** Selects the tapped day and tells the adapter's listener. */
class HistoryItemClickListener(
    private val adapter: HistoryAdapter,
    private val position: Int,
    private val item: JSONObject,
) : View.OnClickListener {
    override fun onClick(view: View) {
        adapter.selectedPosition = position
        adapter.listener.onItemClick(item, position)
    }
}
