/*
 * Builds a two-column table row that pairs a fixed "Item" label with a given value text, and can
 * later shorten the label to fit beside the value. The constructor creates the layout.
 * ellipsizeItem has to run after the table has been laid out, since it reads the table's width.
 */
package print.io;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public final class PriceRowView {

    private boolean sized = false;
    public TableLayout table;
    public TextView itemLabel;
    private int labelPadding;
    public TextView valueLabel;
    public TableLayout tableView;

    /**
     * Creates a new <code>PriceRowView</code>.
     *
     * @param context , the context
     * @param itemValue , the text shown in the value column
     */
    public PriceRowView(Context context, String itemValue) {
        table = new TableLayout(context);
        table.setColumnShrinkable(0, false);
        table.setColumnStretchable(0, false);
        table.setColumnStretchable(1, false);
        table.setColumnShrinkable(1, false);

        TableRow tableRow = new TableRow(context);
        table.addView(tableRow);

        itemLabel = new TextView(context);
        itemLabel.setTextColor(UiStyles.labelColor);
        itemLabel.setText("Item");
        itemLabel.setSingleLine(true);
        itemLabel.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        itemLabel.setTextSize(18.0f);
        itemLabel.setTextColor(UiStyles.labelColor);
        itemLabel.setTypeface(UiStyles.labelTypeface);
        tableRow.addView(itemLabel);
        LayoutUtils.applyWeight(itemLabel, Gravity.CENTER_VERTICAL, 1.0f);
        // Kept in pixels so ellipsizeItem can subtract the same 10dip that is passed to setPadding
        // below.
        labelPadding = LayoutUtils.dipToPx("10dip", context);
        LayoutUtils.setPadding(itemLabel, null, null, "10dip", null);

        valueLabel = new TextView(context);
        valueLabel.setTextSize(18.0f);
        valueLabel.setTypeface(UiStyles.valueTypeface);
        valueLabel.setText(itemValue);
        valueLabel.setSingleLine(true);
        valueLabel.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        valueLabel.setTextColor(UiStyles.valueColor);
        tableRow.addView(valueLabel);
        LayoutUtils.applyWeight(valueLabel, Gravity.RIGHT, 1.0f);

        tableView = table;
    }

    public final void ellipsizeItem() {
        TextView tv1 = valueLabel;
        TextView tv2 = itemLabel;

        float valueWidth = tv1.getPaint().measureText(tv1.getText().toString());
        // Space left for the item label is the table width minus the measured value text and the
        // padding; for example, a width of 300 px minus 120 minus 20 leaves 160 px.
        int w = table.getWidth() - (int) valueWidth - labelPadding;
        // Cuts the label text with a trailing ellipsis so it fits that width, then fixes the
        // label's width to the same value so the row keeps the shortened size.
        CharSequence cmt = TextUtils.ellipsize(tv2.getText(), tv2.getPaint(), w,
                TextUtils.TruncateAt.END);
        tv2.setWidth(w);
        tv2.setText(cmt);
    }
}
