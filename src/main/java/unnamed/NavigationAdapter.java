/*
 * Builds the navigation drawer rows in code as plain TextViews from a list of MatchItem.
 * Placeholder items show as small bold grey section headers; other items show as larger rows with
 * a left drawable, whose resource is the item's id. The two view types keep recycled header and
 * item views apart, because styling is applied only when a row is created.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the navigation drawer: a section header for placeholder entries, an icon and a label
 * for the others. Headers cannot be clicked.
 */
public class NavigationAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;
    private final Context context;
    private final List<MatchItem> items;

    public NavigationAdapter(Context context, List<MatchItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public MatchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever the list does.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values of getItemViewType; a convertView is only handed back for a
        // row of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).placeholder ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, which turns headers off.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).placeholder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MatchItem item = getItem(position);
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(16);
            // Styling is set only on creation, which is correct only because a recycled view
            // always has the same type as the row it now shows.
            if (item.placeholder) {
                row.setPadding(padding, dp(12), padding, dp(4));
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                row.setTypeface(Typeface.DEFAULT_BOLD);
                row.setTextColor(Color.GRAY);
            } else {
                row.setPadding(padding, dp(12), padding, dp(12));
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setTextColor(Color.DKGRAY);
                row.setCompoundDrawablePadding(dp(24));
            }
        }
        row.setText(item.label);
        if (!item.placeholder) {
            // Headers skip this; a header view never gets a drawable, since item views are not
            // recycled into header rows.
            row.setCompoundDrawablesWithIntrinsicBounds(item.id, 0, 0, 0);
        }
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates, e.g. 16 dp at density 2.0 gives 32 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
