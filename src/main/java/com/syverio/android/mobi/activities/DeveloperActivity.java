/*
 * Runs a developer home screen: a grid of labelled icons, each wired to a debug action such as
 * opening the database or Wi-Fi list screens, toggling the application's listener, or dumping
 * stored GPS points to a GPX track file. onCreate fills the homeIcons map keyed by grid position.
 * onStart then installs a DeveloperAdapter that reads that map to build each cell and attach its
 * click listener. The GPS dump reads every row from an SqlGPSDao cursor and writes it as a track
 * point between a GPX header and footer. The card, sync and multiselect callbacks required by the
 * base class do nothing here.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IGPSDao;
import com.syverio.android.mobi.dao.sql.SqlGPSDao;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.GpsInfo;

import fi.bralanor.api.domain.User;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeveloperActivity extends BaseMediaViewActivity {
    public static final String TAG = "DeveloperActivity";

    /**
     * Keys are grid positions. The adapter reports homeIcons.size() as its count and looks cells
     * up by position, so keys must run without gaps from 0. A missing key makes getView fail when
     * it calls getName on null.
     */
    private Map<Integer, HomeIconAction> homeIcons = new HashMap<Integer, HomeIconAction>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map must be filled here, before onStart installs the adapter that reads it.
        setupHomeIconClickHandlers();
    }

    /**
     * Map the various grid items on the home screen to the content they hold and the action they perform when
     * clicked.
     */
    private void setupHomeIconClickHandlers() {
        homeIcons.put(0, new HomeIconAction(getString(R.string.menu_settings), new View.OnClickListener() {
            public void onClick(View view) {
                // no-op
            }
        }));

        homeIcons.put(1, new HomeIconAction(getString(R.string.database), new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(DeveloperActivity.this, DatabaseActivity.class);
                startActivity(intent);
            }
        }));

        homeIcons.put(2, new HomeIconAction(getString(R.string.cardview), new View.OnClickListener() {
            public void onClick(View view) {
                // no-op
            }
        }));

        homeIcons.put(3, new HomeIconAction("Soft AP", new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(DeveloperActivity.this, WifiListActivity.class);
                startActivity(intent);
            }
        }));

        // Each tap flips the application-wide listener through SyveRioAndroid.toggleListener, so
        // the on/off state lives in the application object rather than in this screen.
        homeIcons.put(4, new HomeIconAction("Receive", new View.OnClickListener() {
            public void onClick(View view) {
                SyveRioAndroid app = (SyveRioAndroid) getApplication();
                app.toggleListener();
            }
        }));
        homeIcons.put(5, new HomeIconAction("Dump GPS", new View.OnClickListener() {
            public void onClick(View view) {
                // A null base path stops the dump with a toast and a log entry, and nothing is
                // opened or written.
                String path = SyveRioAndroidUtils.getBaseStoragePath(false);
                if(path == null) {
                    Toast.makeText(SyveRioAndroid.mContext, "Failed getting base storage path", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "Failure getting base storage path");
                }
                else {
                    path += "/Android/data//files";
                    // The timestamp goes into the file name; the directory and that name are
                    // passed to SyveRioMediaInfo.getUniqueOutputFile, and its result is the file
                    // written below.
                    SimpleDateFormat ft = new SimpleDateFormat ("MM_d_yyyyh_mm_ss");
                    Calendar cal = Calendar.getInstance();

                    File outFile = SyveRioMediaInfo.getUniqueOutputFile(path,
                            "gpslog_" + ft.format(cal.getTime()) + ".txt");

                    String msg = "Writing GPS file to " + outFile.getAbsolutePath();

                    // The DAO needs initialize(context) before getEntries. From here on, both the
                    // cursor and the DAO are closed on each exit path: the early return when the
                    // writer can't open, and the end of this branch.
                    IGPSDao gpsDao = new SqlGPSDao();
                    gpsDao.initialize(SyveRioAndroid.mContext);
                    Cursor cur = gpsDao.getEntries();

                    BufferedWriter out;
                    // If the file can't be opened, the cursor and DAO are released, a toast is
                    // shown and the dump ends before any output.
                    try {
                         out = new BufferedWriter(new FileWriter(outFile));
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        cur.close();
                        gpsDao.close();
                        Toast.makeText(SyveRioAndroid.mContext, "Failed opening GPS file", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // GPX header
                    try {
                        // Header, body and footer each sit in their own try, so a write failure in
                        // one section is logged and the later sections are still attempted.
                        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
                        out.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"gpx4j\" version=\"1.1\"\n");
                        out.write("\t xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
                        out.write("\t xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
                        out.write("\t\t <trk><name>" + outFile.getName() + "</name>\n");
                        out.write("\t\t <desc>Eye-Fi GPS Log Data</desc>\n");
                        out.write("\t\t <trkseg>");
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    // Track point times use UTC with a literal Z suffix, the ISO 8601 form GPX
                    // expects. The shared Calendar is reset per row from info.time in
                    // milliseconds.
                    SimpleDateFormat dt = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    dt.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        msg = "Entry count = " + cur.getCount();
                        // The cursor starts before its first row, so moveToNext visits every row
                        // once. An empty cursor yields a file with only the header and footer.
                        while (cur.moveToNext()) {
                            GpsInfo info = gpsDao.loadGpsInfo(cur);
                            cal.setTimeInMillis(info.time);

                            // Locale.US keeps a point as the decimal separator whatever the device
                            // locale. %f prints six decimals, so a latitude of 60.1699 is written
                            // as 60.169900.
                            final String entry = String.format(Locale.US, "\t\t\t<trkpt lat=\"%f\" lon=\"%f\">\n" +
                                            "\t\t\t<ele>%f</ele>\n" +
                                            "\t\t\t<time>%s</time>\n" +
                                            "\t\t</trkpt>",
                                    info.lat, info.lng, info.alt, dt.format(cal.getTime()));
                            out.write(entry);
                            out.newLine();
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    try {
                        // The footer closes the trkseg, trk and gpx elements opened in the header.
                        // The finally block closes the writer, flushing its buffer, even if a
                        // footer write fails.
                        out.write("\t\t </trkseg>\n");
                        out.write("\t</trk>\n");
                        out.write("</gpx>");
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    finally {
                        try {
                            out.close();
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    // Releases the cursor and the DAO opened with initialize() above.
                    cur.close();
                    if(gpsDao != null)
                        gpsDao.close();
                }
            }
        }));
    }

    @Override
    protected void onStart() {
        super.onStart();

        SyveRioAndroid app;

        // The layout and a fresh adapter are set on every onStart, so the grid is rebuilt each
        // time the activity becomes visible.
        setContentView(R.layout.home);

        GridView gridview = (GridView) findViewById(R.id.home_grid);
        gridview.setAdapter(new DeveloperAdapter(getApplicationContext()));


        app = (SyveRioAndroid) getApplication();
        // Uploads are started through the inherited startUploadService only when the application's
        // login state is 2.
        if (app.getLoginState() == 2) {
            startUploadService();
        }
    }

    protected void handleUploadSel() {
    }

    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Clears the current account, sets the login state to 1, runs the inherited
     * onDeauthorized(true), then closes this screen.
     */
    protected void onDeveloperActivityDeauthorized(User user) {
        SyveRioAndroid app = (SyveRioAndroid) getApplication();

        app.setCurrentAccount(null, null);
        app.setLoginState(1);
        onDeauthorized(true);
        finish();
    }

    /**
     * Reads the enclosing activity's homeIcons map directly, so cells reflect whatever that map
     * holds when the grid asks for them.
     */
    public class DeveloperAdapter extends BaseAdapter {
        public static final int ACTIVITY_CREATE = 10;
        Context mContext;

        public DeveloperAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return homeIcons.size();
        }

        public Object getItem(int position) {
            // The int position is autoboxed to an Integer key, which matches the keys used in
            // setupHomeIconClickHandlers.
            return homeIcons.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            HomeIconAction homeIconAction = homeIcons.get(position);
            View v;

            // A recycled cell is reused as is and only its text, image and listener are reset. A
            // new one is inflated without a parent.
            if (convertView == null) {
                LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.home_icon, null);
            } else {
                v = convertView;
            }
            TextView tv = (TextView) v.findViewById(R.id.icon_text);
            tv.setText(homeIconAction.getName());

            ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
            iv.setImageResource(R.drawable.icon);
            // The listener goes on the whole cell, so a tap anywhere in the item runs that icon's
            // action.
            v.setOnClickListener(homeIconAction.getListener());

            return v;
        }
    }

    /**
     * Pairs the label shown under a grid icon with the listener run when that cell is tapped.
     */
    protected static class HomeIconAction {
        private String name;

        private View.OnClickListener listener;

        public HomeIconAction(String name, View.OnClickListener listener) {
            this.name = name;
            this.listener = listener;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }
    }

    @Override
    public void notifyMultiselectModeChange(boolean enabled) {
        //no-op
    }

    @Override
    public void onCardDisconnected() {
        //no-op
    }

    @Override
    public void onCardConnected() {
        //no-op
    }

    @Override
    public void onCardSearching() {
        //no-op
    }

    @Override
    public void onCardConnecting() {
        //no-op
    }

    @Override
    public void onCardGone() {
        //no-op
    }

    public void onSyncNotifySetDeleted(long setId) {
        //no-op
    }

    public void onSyncNotifyFileDeleted(long fileId) {
        //no-op
    }
}
