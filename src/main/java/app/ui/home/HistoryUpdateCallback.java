/*
 * Reacts to a tap on a history row by refreshing the history list and showing that day's data in
 * the HomeFragment footer. The tapped item's date is looked up in the fragment's historyItems, and
 * the last entry with that date is used. If the tapped position is the final index, that entry's
 * km is overwritten with the fragment's todayDistance before updateFooter is called.
 */
package app.ui.home;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.history.HistoryAdapter;

import java.util.Objects;

import org.json.JSONObject;

import com.veltemex.m2eapp.databinding.HomeBinding;
import timber.log.Timber;
import kotlin.jvm.internal.Intrinsics;

/**
 * Updates the footer when the user selects a walk in the history list.
 */
public final class HistoryUpdateCallback implements HistoryAdapter.OnItemClickListener {
    public final HomeFragment fragment;

    @Override
    public final void onItemClick(JSONObject item, int i) {
        try {
            HomeBinding homeBinding = fragment.binding;
            if (homeBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            RecyclerView.Adapter adapter = homeBinding.recyclerViewHomeHistory.getAdapter();
            if (adapter != null) {
                // Rebinds every row before the footer changes.
                adapter.notifyDataSetChanged();
            }
            HomeFragment homeFragment = fragment;
            String date = item.getString("date");
            Intrinsics.checkNotNullExpressionValue(date, "item.getString(\"date\")");
            Objects.requireNonNull(homeFragment);
            // Falls back to an empty item when no history entry has the selected date.
            JSONObject historyItem = new JSONObject();
            int index = 0;
            try {
                int size = homeFragment.historyItems.size();
                // The loop does not stop at a match, so when dates repeat the last matching entry
                // wins.
                for (; index < size; index++) {
                    if (Intrinsics.areEqual(date, homeFragment.historyItems.get(index).getString("date"))) {
                        JSONObject match = homeFragment.historyItems.get(index);
                        Intrinsics.checkNotNullExpressionValue(match, "historyItems[i]");
                        historyItem = match;
                    }
                }
            } catch (Exception e) {
                // A failing lookup is only logged, and the footer still gets the fallback or the
                // last match found so far.
                Timber.e(e);
            }
            // Position i is compared with the list size; e.g. with 5 items, tapping position 4
            // puts today's live distance into the footer.
            if (i == fragment.historyItems.size() - 1) {
                // When an entry matched, this writes into the stored historyItems object itself,
                // not into a copy.
                historyItem.put("km", fragment.todayDistance);
            }
            fragment.updateFooter(historyItem);
        } catch (Throwable undeclared) {
            // A checked JSONException from item.getString or put escapes unwrapped.
            throw sneakyThrow(undeclared);
        }
    }

    public HistoryUpdateCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
