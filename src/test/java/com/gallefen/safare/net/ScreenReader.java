/*
 * Reads what the launcher activity shows, through views found by id. row() forces a measure and a
 * layout of the recycler at a fixed 1080 by 1800 size, so its child views exist without a window.
 * rows() turns each laid-out child into "title - description", prefixed by "> " when its
 * background has the current-track color.
 */
package com.gallefen.safare.net;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads what the launcher screen shows. */
final class ScreenReader {
    private final Activity activity;

    ScreenReader(Activity activity) {
        this.activity = activity;
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row at index as laid out now. */
    View row(int index) {
        RecyclerView recycler = (RecyclerView)activity.findViewById(R.id.recycler);
        // EXACTLY specs give a fixed viewport, so only the rows that fit become children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1800);
        // ViewGroup.getChildAt returns null past the last child, e.g. index 0 on an empty list.
        return recycler.getChildAt(index);
    }

    /** Each row's title and description as laid out now. */
    List<String> rows() {
        // Needs at least one row: with none, row(0) is null and getParent throws.
        RecyclerView recycler = (RecyclerView)row(0).getParent();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Rows must have a plain ColorDrawable background; the "> " prefix marks the current
            // track.
            boolean current = ((ColorDrawable)row.getBackground()).getColor()
                    == activity.getResources().getColor(R.color.current_track_background);
            rows.add((current ? "> " : "  ") + ((TextView)row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView)row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }
}
