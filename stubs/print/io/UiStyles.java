package print.io;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Stand-in for the print.io (Gooten) SDK's text styles (used by PriceRowView): a grey label
 * column and a bold black value column.
 */
final class UiStyles {
    static final int labelColor = Color.DKGRAY;
    static final int valueColor = Color.BLACK;
    static final Typeface labelTypeface = Typeface.DEFAULT;
    static final Typeface valueTypeface = Typeface.DEFAULT_BOLD;

    private UiStyles() {
    }
}
