package print.io;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the print.io (Gooten) SDK's layout helpers (used by PriceRowView). Sizes are dip
 * strings such as "10dip".
 */
final class LayoutUtils {
    private LayoutUtils() {
    }

    /** The view must already sit in a LinearLayout (a TableRow is one). */
    static void applyWeight(View view, int gravity, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.gravity = gravity;
        params.weight = weight;
        view.setLayoutParams(params);
    }

    static int dipToPx(String dip, Context context) {
        float value = Float.parseFloat(dip.replaceAll("(dip|dp)$", ""));
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** A null side keeps its current padding. */
    static void setPadding(View view, String left, String top, String right, String bottom) {
        Context context = view.getContext();
        view.setPadding(left == null ? view.getPaddingLeft() : dipToPx(left, context),
                top == null ? view.getPaddingTop() : dipToPx(top, context),
                right == null ? view.getPaddingRight() : dipToPx(right, context),
                bottom == null ? view.getPaddingBottom() : dipToPx(bottom, context));
    }
}
