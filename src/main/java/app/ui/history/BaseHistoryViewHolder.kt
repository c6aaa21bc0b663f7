/*
 * Abstract RecyclerView holder that only hands its view to ViewHolder.
 */
package app.ui.history

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view)
