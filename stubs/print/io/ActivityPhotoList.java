package print.io;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.analytics.AnalyticsTracker;
import print.io.analytics.ScreenViewEvent;

/**
 * Stand-in for the print.io (Gooten) SDK's shop screens: lists the photos handed to PIO.start and
 * says that printing isn't available here. It takes no order.
 */
public class ActivityPhotoList extends Activity {
    static final String EXTRA_IMAGE_URIS = "print.io.IMAGE_URIS";
    private static final String SCREEN_NAME = "Print photos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(SCREEN_NAME);

        ArrayList<String> uris = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URIS);
        if (uris == null) {
            uris = new ArrayList<String>();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView notice = new TextView(this);
        notice.setText("Printing isn't available here: no order can be placed. " + uris.size() + " photo(s):");
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        notice.setPadding(pad, pad, pad, pad);
        layout.addView(notice);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, uris));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);

        PIOConfig config = PIO.getConfig();
        AnalyticsTracker tracker = config == null ? null : config.getAnalyticsTracker();
        if (tracker != null) {
            tracker.trackScreen(this, new ScreenViewEvent(SCREEN_NAME));
        }
    }
}
