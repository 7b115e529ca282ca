/*
 * Lists the Wi-Fi networks stored through SqlWifiDao. onStart loads the layout, opens the DAO and
 * reads the networks. An empty result hides the list, leaving the empty-state button that opens
 * the add form. Tapping a row opens WifiActivity filled in from that entry. The options menu also
 * opens the form with default values, and the row context menu deletes an entry by BSSID, reloads
 * the list and replaces the adapter. The DAO lives only from onStart to onStop, so deleteAP works
 * only while the activity is started.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;

import java.util.List;

public class WifiListActivity extends BaseActivity {
  public static final String TAG = "WifiListActivity";

  private ListView aplistView;
  private List<WifiConfiguration> apList;
  private IWifiDao wifiDao;
  private APListAdapter adapter;
  private Button addmeBtn;
  /**
   * Both ids equal Menu.FIRST; the context and options menu items are told apart only by which
   * callback receives them.
   */
  private static final int MENU_DELETE_AP = Menu.FIRST;
  private static final int MENU_ADD_AP = Menu.FIRST;
  
  /**
   * Starts the form with a default name, an empty passphrase and an empty BSSID.
   */
  public View.OnClickListener mAddmeListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent i = new Intent(WifiListActivity.this, WifiActivity.class);
      i.putExtra("apname", "eyefigen_ap_");
      i.putExtra("passphrase", "" );
      i.putExtra("bssid", "");

      startActivity(i);
    }
  };

  public AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
      // pos indexes apList, which is the same list the adapter shows because onStart and deleteAP
      // always replace both together.
      WifiConfiguration wifiCfg = apList.get(pos);

      Intent i = new Intent(WifiListActivity.this, WifiActivity.class);
      i.putExtra("apname", wifiCfg.SSID);
      i.putExtra("passphrase", wifiCfg.preSharedKey);
      i.putExtra("bssid", wifiCfg.BSSID);
      String debugStr = "apname="+wifiCfg.SSID+"bssid="+wifiCfg.BSSID+"psk="+wifiCfg.preSharedKey;

      startActivity(i);
    }
  };

  /**
   * Keeps its own reference to the list, and getCount and getView both read it.
   */
  private class APListAdapter extends ArrayAdapter<WifiConfiguration> {
    private List<WifiConfiguration> apList;
	
    public APListAdapter(Context context, int resource,	List<WifiConfiguration> apList) {
      super(context, resource, apList);
      this.apList = apList;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
      View v = convertView;
      // Reuses a recycled row when the list offers one and inflates a new row otherwise.
      if (convertView == null) {
    	  LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	  v = vi.inflate(R.layout.wifilist_item, null);
      }

      TextView apnameTv = (TextView) v.findViewById(R.id.apname);
      TextView bssidTv = (TextView) v.findViewById(R.id.bssid);
      TextView securityTv = (TextView) v.findViewById(R.id.security);

      WifiConfiguration wifiCfg = apList.get(pos);

      apnameTv.setText(wifiCfg.SSID);
      
      // A null or empty BSSID is shown with the "any" string instead of a blank.
      if (wifiCfg.BSSID == null || wifiCfg.BSSID.length() == 0)
        bssidTv.setText(getString(R.string.any));
      else
        bssidTv.setText(wifiCfg.BSSID);
      
      //TODO: Implement reading of AP security mode from WifiConfiguration?
      securityTv.setText("WPA2");

      return v;
    }

    @Override
    public int getCount() {
      return apList.size();
    }
  };

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      // The same single delete entry is added for every row.
      menu.add(0, MENU_DELETE_AP, 0, getString(R.string.deleteap));
  }
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      menu.add(0, MENU_ADD_AP, 0, getString(R.string.menuitem_addap));
      return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Opens the form with its own default name and empty passphrase and BSSID.
    case MENU_ADD_AP:
      Intent i = new Intent(this, WifiActivity.class);
      i.putExtra("apname", "Eye-Fi Card ");
      i.putExtra("passphrase", "" );
      i.putExtra("bssid", "");
      startActivity(i);
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  
	  // Info is null when the menu was not opened from an adapter view row, so the item goes to
	  // the default handling.
	  if (info == null)
          return super.onContextItemSelected(item);
      
	  switch (item.getItemId()) {
	    case MENU_DELETE_AP:
	      // The BSSID is taken from the list entry, not from the row's displayed text.
	      WifiConfiguration wifiCfg = apList.get(info.position);
	      
	      String bssid = wifiCfg.BSSID;
	      
	      // An entry with a null BSSID is left in place, but the item still counts as handled.
	      if (bssid != null) {
	        String debugStr = "deleting AP " + bssid;
  	        deleteAP(bssid);
	      }
          return true;
      }
	  
	  return super.onContextItemSelected(item);
  }


  public void deleteAP(String bssid) {
    // Deletes, then reloads the whole list and builds a new adapter so the view matches the
    // database; if the list becomes empty it stays visible with no rows.
    wifiDao.delNetworkByBSSID(bssid);
    apList = wifiDao.getNetworks();
    adapter = new APListAdapter(this, R.layout.wifilist_item, apList);
    aplistView.setAdapter(adapter);
  }
  
  @Override
  protected void onStart() {
    super.onStart();

    // The layout is inflated again on every start, so the view lookups and listeners below are set
    // up again each time.
    setContentView(R.layout.wifilist);

    addmeBtn = (Button) findViewById(android.R.id.empty);
    addmeBtn.setOnClickListener(mAddmeListener);

    aplistView = (ListView) findViewById(R.id.aplist);

    /* Get list of APs from DAO. */
    wifiDao = new SqlWifiDao();
    wifiDao.initialize(getApplicationContext());
    apList = wifiDao.getNetworks();

    // With no networks, neither the context menu nor the row click listener is registered.
    if (apList.size() == 0) {
      aplistView.setVisibility(View.GONE);
    } else {
      registerForContextMenu(aplistView);
      adapter = new APListAdapter(this, R.layout.wifilist_item, apList);
      aplistView.setOnItemClickListener(mItemListener);
      aplistView.setAdapter(adapter);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (wifiDao != null) {
      // Nulling the field lets a repeated onStop skip closing a DAO that is already closed.
      wifiDao.close();
      wifiDao = null;
    }
  }
}
