/*
 * Persists WifiConfiguration entries as rows of wifiConfiguration. Each BitSet of allowed ciphers,
 * key management and protocols is flattened into an int with BitSetUtil when written and rebuilt
 * when read. addNetwork chooses between update and insert by first looking the BSSID up through
 * getNetwork. Reads go through getConfigByCursor, and quote characters are stripped afterwards.
 * getCardNetworks filters the list from getNetworks by a fixed BSSID prefix. getNetwork lets an
 * SQLiteException propagate, while the other methods catch it.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.utils.BitSetUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Class manages WiFi configurations.
 */
public class SqlWifiDao extends SqlBaseDao implements IWifiDao
{
    private static final String TAG = "SqlWifiDao";

    public SqlWifiDao()
    {
    }

    @Override
    public boolean addNetwork(WifiConfiguration wcfg)
    {
        // Connection information is a combination of SSID/BSSID and the encryption mechanism

        ContentValues cv = new ContentValues();
        // flags is always stored as 0, and a null preSharedKey becomes an empty string, so the psk
        // column gets no null from here.
        cv.put("ssid", wcfg.SSID);
        cv.put("bssid", wcfg.BSSID);
        cv.put("group_cipher", BitSetUtil.bitsetToInt(wcfg.allowedGroupCiphers));
        cv.put("key_mgmt", BitSetUtil.bitsetToInt(wcfg.allowedKeyManagement));
        cv.put("pairwise_cipher", BitSetUtil.bitsetToInt(wcfg.allowedPairwiseCiphers));
        cv.put("protocol", BitSetUtil.bitsetToInt(wcfg.allowedProtocols));
        cv.put("flags", 0);
        cv.put("psk", (wcfg.preSharedKey != null) ? wcfg.preSharedKey : "");
        cv.put("priority", wcfg.priority);

        // A known BSSID updates the existing row in place, while a null BSSID always takes the
        // insert branch. insertOrThrow turns a failed insert into an SQLiteException, which the
        // catch turns into false.
        if (wcfg.BSSID != null && getNetwork(null, wcfg.BSSID) != null)
        {
            try
            {
                Log.i(TAG, "Updating network, bssid='" + wcfg.BSSID + "'");
                return getMyDB().update(getTableName(), cv, "bssid=?",
                        new String[] { String.valueOf(wcfg.BSSID) }) != -1;
            } catch (SQLiteException e) {e.printStackTrace();}
        }
        else
        {
            try
            {
                Log.i(TAG, "Inserting SoftAP  " + wcfg.SSID + ":" + wcfg.BSSID);
                return getMyDB().insertOrThrow(getTableName(), null, cv) != -1;
            } catch (SQLiteException e) {e.printStackTrace();}
        }
        return false;
    }

    @Override
    public boolean delNetworkBySSID(String ssid)
    {
        boolean rc = false;
        String msg = "Delete network: " + ssid;
        try
        {
            // num counts the removed rows, so an unknown SSID still returns true. String.valueOf
            // turns a null ssid into the text null rather than SQL NULL.
            int num = getMyDB().delete(getTableName(),
                    "ssid=?", new String[] { String.valueOf(ssid) });

            msg = "delNetworkBySSID: " + ssid + ", rc: " + num;
            rc = (num != -1);
        } catch (SQLiteException e) {e.printStackTrace();}
        return rc;
    }

    @Override
    public boolean delNetworkByBSSID(String bssid)
    {
        boolean rc = false;
        boolean rc1 = false;
        boolean rc2 = false;
        try
        {
            // Remember the card might use a - or a :
            bssid = bssid.replaceAll(":", "-");
            
            // The address is deleted in both separator spellings, because rows may hold either
            // form. For example, 12:34:AB is tried as 12-34-AB here and then as 12:34:AB below.
            rc1 = getMyDB().delete(getTableName(), "bssid=?", new String[] { bssid }) != -1;
            
            bssid = bssid.replaceAll("-", ":");
            rc2 = getMyDB().delete(getTableName(), "bssid=?", new String[] { bssid }) != -1;
            
            // rc is true when either delete returned something other than -1, which includes
            // removing zero rows.
            rc = rc1 || rc2;
        } catch (SQLiteException e){e.printStackTrace();}
        return rc;
    }

    @Override
    public List<WifiConfiguration> getNetworks()
    {
        List<WifiConfiguration> networks = new ArrayList<WifiConfiguration>();
        Cursor cs = null;
        try
        {
            String sql = "SELECT * from " + getTableName();
            cs = getMyDB().rawQuery(sql, null);
            while (cs != null && cs.moveToNext())
            {
                WifiConfiguration wcfg = getConfigByCursor(cs);
                // Strip quotes from the BSSID and SSID.
                wcfg.BSSID = wcfg.BSSID.replaceAll("'", "");
                wcfg.BSSID = wcfg.BSSID.replaceAll("\"", "");                
                wcfg.SSID = wcfg.SSID.replaceAll("'", "");
                wcfg.SSID = wcfg.SSID.replaceAll("\"", "");                
                
                networks.add(wcfg);
            }
        }
        catch (SQLiteException e){e.printStackTrace();}
        finally
        {
            if (cs != null)
            {
                cs.close();
            }
        }
        return networks;
    }
    
    @Override
    public List<WifiConfiguration> getCardNetworks()
    {
        List<WifiConfiguration> allNetworks = getNetworks();
        List<WifiConfiguration> networks = new ArrayList<WifiConfiguration>();

        for (WifiConfiguration wcfg : allNetworks)
        {
            // Separators are dropped before the prefix test so both spellings match. For example,
            // 00-18-56-AB-CD-EF and 00:18:56:AB:CD:EF both become 001856ABCDEF.
            String rawBssid = wcfg.BSSID.replaceAll("[-:]", "");
            String msg = "rawBssid: " + rawBssid;

            if (rawBssid.startsWith("001856"))
            {
                // It is a card.
                networks.add(wcfg);
            }
        }

        return networks;
    }

    private WifiConfiguration getConfigByCursor(Cursor cs)
    {
        // Only SSID, BSSID, the pre-shared key and the four BitSets are restored, while priority
        // and flags are not read back. Each stored int is expanded into a fresh BitSet by
        // BitSetUtil.intToBitSet.
        WifiConfiguration wcfg = new WifiConfiguration();
        wcfg.SSID = cs.getString(cs.getColumnIndex("ssid"));
        wcfg.BSSID = cs.getString(cs.getColumnIndex("bssid"));
        wcfg.preSharedKey = cs.getString(cs.getColumnIndex("psk"));
        wcfg.allowedGroupCiphers = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cs.getInt(cs.getColumnIndex("group_cipher")));
        wcfg.allowedKeyManagement = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cs.getInt(cs.getColumnIndex("key_mgmt")));
        wcfg.allowedPairwiseCiphers = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cs.getInt(cs.getColumnIndex("pairwise_cipher")));
        wcfg.allowedProtocols = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cs.getInt(cs.getColumnIndex("protocol")));
        return wcfg;
    }

    @Override
    public WifiConfiguration getNetwork(String ssid, String bssid)
    {
        List<String> args = new ArrayList<String>();
        // The where clause uses only the non-null arguments, and args fills in the same order.
        // Both null gives no clause and the first row of the table. ssid alone gives ssid=?, bssid
        // alone gives bssid=?, and both give ssid=? and bssid=?.
        String paramClause = (ssid == null && bssid == null) ? "" : " where ";
        if (ssid != null)
        {
            paramClause += "ssid=? ";
            args.add(ssid);
        }
        if (bssid != null)
        {
            paramClause += ((ssid == null) ? "" : "and ") + "bssid=?";
            args.add(bssid);
        }

        String sql = "SELECT * from " + getTableName() + paramClause;
        String msg = "getNetwork query=" + sql;

        WifiConfiguration wcfg = null;

        Cursor cs = null;
        try
        {
            cs = getMyDB().rawQuery(sql, args.toArray(new String[args.size()]));
            // Only the first row is converted even when getCount reports more. Only single quotes
            // are stripped here, whereas getNetworks also removes double quotes.
            if (cs != null && (cs.getCount() > 0) && cs.moveToNext())
            {
                msg = "Found " + cs.getCount() + " entries";
                wcfg = getConfigByCursor(cs);
                wcfg.SSID = wcfg.SSID.replaceAll("'", "");
                wcfg.BSSID = wcfg.BSSID.replaceAll("'", "");

            }
        }
        finally
        {
            if (cs != null)
            {
                cs.close();
            }
        }
        return wcfg;
    }

    @Override
    protected String getTableName()
    {
        // Every query and change in this class, including the raw SQL in getNetworks and
        // getNetwork, targets this table.
        return "wifiConfiguration";
    }
}
