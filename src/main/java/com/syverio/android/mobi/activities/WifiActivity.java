/*
 * Form for storing a Wi-Fi network entry. onCreate keeps the "apname", "bssid" and "passphrase"
 * extras. onStart binds the views and fills the fields: a default name when no name was passed,
 * otherwise the passed name and passphrase. The save button builds a WifiConfiguration from the
 * two fields plus the passed BSSID, writes it through SqlWifiDao and closes the screen. The
 * checkbox switches the passphrase between masked and plain text.
 */
package com.syverio.android.mobi.activities;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;

import java.util.BitSet;

public class WifiActivity extends BaseActivity {
  public static final String TAG = "WifiActivity";

  EditText apField;
  EditText passphraseField;
  CheckBox showPassphraseCb;
  String apname;
  String bssid;
  String passphrase;
  
  /**
   * Opens a DAO for each click and closes it once the network is added, so no DAO outlives the
   * click.
   */
  private View.OnClickListener mButtonListener =  new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      IWifiDao wifiDao = new SqlWifiDao();
      wifiDao.initialize(getApplicationContext());

      WifiConfiguration wifiCfg = new WifiConfiguration();

      String ssid = apField.getText().toString();

      wifiCfg.SSID = ssid;
      // The BSSID cannot be edited in this form; it is whatever the caller passed, which may be
      // null or an empty string.
      wifiCfg.BSSID = bssid;
      // The BitSet sizes are only capacity hints, so every set starts with no bits set and no
      // cipher, key management or protocol flag is enabled.
      wifiCfg.allowedGroupCiphers = new BitSet(3);
      wifiCfg.allowedKeyManagement = new BitSet(0);
      wifiCfg.allowedPairwiseCiphers = new BitSet(2);
      wifiCfg.allowedProtocols = new BitSet(1);

      wifiCfg.preSharedKey = passphraseField.getText().toString();

      wifiDao.addNetwork(wifiCfg);
      wifiDao.close();

      finish();
    }
  };
  private View.OnClickListener mCheckboxListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		CheckBox cb = (CheckBox) v;
		String debugStr = "Setting password mode to " + cb.isChecked();
		
		setPassphrasePasswordMode(cb.isChecked());
		
		
	}
  };
  
  @Override
  public void onCreate(Bundle savedInstanceData) {
    super.onCreate(savedInstanceData);
    setContentView(R.layout.addwifi);

    /* Get parameters from activity extras. */
    Intent intent = getIntent();
    apname = intent.getStringExtra("apname");
    bssid = intent.getStringExtra("bssid");
    passphrase = intent.getStringExtra("passphrase");
  }
  
  @Override
  protected void onStart() {
    super.onStart();

    // Because this runs on every start, the fields are refilled from the extras whenever the
    // activity comes back into view.
    apField = (EditText) findViewById(R.id.apname);
    passphraseField = (EditText) findViewById(R.id.passphrase);
    showPassphraseCb = (CheckBox) findViewById(R.id.showPassphrase);
    Button addWifi = (Button) findViewById(R.id.setButton);

    showPassphraseCb.setOnClickListener(mCheckboxListener);
    addWifi.setOnClickListener(mButtonListener);
    if (apname == null) {
      apField.setText("eyefigen_ap_");
    } else {
      apField.setText(apname);
      passphraseField.setText(passphrase);
    }
    // Applies the checkbox's current state so the field's masking matches it from the start.
    setPassphrasePasswordMode(showPassphraseCb.isChecked());
  }
  
  private void setPassphrasePasswordMode(boolean checked) {
	// Checked shows the passphrase as plain single-line text; unchecked masks it.
	if(checked == true) {
		passphraseField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
	} else {
		passphraseField.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	
  }
}
