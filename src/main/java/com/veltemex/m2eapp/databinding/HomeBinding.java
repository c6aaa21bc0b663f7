/*
 * Holds the home screen's views, looked up by id from a ConstraintLayout root when bind is called.
 * Every field is final and set once in the private constructor, so a binding belongs to the view
 * tree it came from, and a recreated view needs a new bind. findViewById gives null for an id the
 * layout lacks, so such a field is null without any error here.
 */
package com.veltemex.m2eapp.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.veltemex.m2eapp.R;

/**
 * The views of fragment_home.
 */
public final class HomeBinding {
    private final ConstraintLayout rootView;
    /**
     * Start and stop are shown one at a time, and other code swaps their visibility when counting
     * starts or stops.
     */
    public final AppCompatButton btnStart;
    public final AppCompatButton btnStop;
    public final AppCompatButton btnLogout;
    public final RelativeLayout loadingContainer;
    public final RecyclerView recyclerViewHomeHistory;
    public final AppCompatImageView imageViewNftPhoto;
    public final AppCompatTextView textViewNftName;
    /**
     * Shows today's distance against the daily goal, e.g. "1.50 / 10 KM". Its bar counts
     * hundredths of a km, so 1.5 km is 150 of a 1000 maximum for a 10 km goal.
     */
    public final AppCompatTextView textViewTodayProgressBarDistance;
    public final AppCompatTextView textViewTodayProgressBarTimeLeft;
    public final ProgressBar progressBarTodayDistance;
    public final AppCompatTextView textViewTierProgressLabel;
    /**
     * Shows the total distance against the current tier's end, e.g. "3.00 / 10 KM", with the bar
     * at 300 in the same hundredths.
     */
    public final AppCompatTextView textViewProgressBarTierDistance;
    public final ProgressBar progressBarTierDistance;
    /**
     * The footer shows the selected history day's distance and date, e.g. "4.25 KM" and "01 DEC
     * 2026".
     */
    public final AppCompatTextView textViewFooterTodayDistance;
    public final AppCompatTextView textViewFooterTodayDate;

    private HomeBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        btnStart = rootView.findViewById(R.id.btnStart);
        btnStop = rootView.findViewById(R.id.btnStop);
        btnLogout = rootView.findViewById(R.id.btnLogout);
        loadingContainer = rootView.findViewById(R.id.loadingContainer);
        recyclerViewHomeHistory = rootView.findViewById(R.id.recyclerViewHomeHistory);
        imageViewNftPhoto = rootView.findViewById(R.id.imageViewNftPhoto);
        textViewNftName = rootView.findViewById(R.id.textViewNftName);
        textViewTodayProgressBarDistance = rootView.findViewById(R.id.textViewTodayProgressBarDistance);
        textViewTodayProgressBarTimeLeft = rootView.findViewById(R.id.textViewTodayProgressBarTimeLeft);
        progressBarTodayDistance = rootView.findViewById(R.id.progressBarTodayDistance);
        textViewTierProgressLabel = rootView.findViewById(R.id.textViewTierProgressLabel);
        textViewProgressBarTierDistance = rootView.findViewById(R.id.textViewProgressBarTierDistance);
        progressBarTierDistance = rootView.findViewById(R.id.progressBarTierDistance);
        textViewFooterTodayDistance = rootView.findViewById(R.id.textViewFooterTodayDistance);
        textViewFooterTodayDate = rootView.findViewById(R.id.textViewFooterTodayDate);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Pass the inflated layout root, because the cast throws ClassCastException for any view that
     * is not a ConstraintLayout.
     */
    public static HomeBinding bind(View view) {
        return new HomeBinding((ConstraintLayout) view);
    }
}
