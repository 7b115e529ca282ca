package com.syverio.android.mobi.dao;

import com.syverio.android.mobi.domain.Device;

import java.util.Map;

/**
 * Interface to the device records.
 */
public interface IDeviceDao extends IDao {

    /*=========================================================================*/

    /** Flag representing automatic sync attributes. */
    public static final int SYNC_POLICY_AUTO = 0;

    /** Flag representing Selective Upload sync attributes. */
    public static final int SYNC_POLICY_SELECTIVE_UPLOAD = 2;

    /** Flag representing Selective Share sync attributes. */
    public static final int SYNC_POLICY_SELECTIVE_SHARE = 1;

    /** The mask for sync policy bits. */
    public static final int SYNC_POLICY_MASK = 0x7;

    /** The shift for sync policy bits. */
    public static final int SYNC_POLICY_SHIFT = 0;

    /** Flag representing write protect marking attributes. */
    public static final int SYNC_MARKING_WRITE_PROTECT = 0;

    /** Flag representing host controlled marking attributes. */
    public static final int SYNC_MARKING_HOST_CONTROL = 1;

    /** The mask for marking attribute bits. */
    public static final int SYNC_MARKING_MASK = 0x3;

    /** The shift for marking bits. */
    public static final int SYNC_MARKING_SHIFT = 3;

    /*=========================================================================*/

    /**
     * Returns a map of all the devices saved in the database.
     *
     * @return a map of devices, where the key is the MAC address of the device and the device
     *         object is the value; otherwise <code>null</code> if no information is available
     */
    public Map<String, Device> getDevices();

    /**
     * Returns an device object representing the passed macAddress.
     *
     * @param macAddress the MAC address of the target device
     *
     * @return an device object representing the passed macAddress; otherwise
     *         <code>null</code> if no such device information exists
     */
    public Device getDevice(String macAddress);

    /**
     * Inserts a device to the database or updates an existing device with the same
     * identifier.
     *
     * @param device the device object to insert or update
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean insertOrUpdate(Device device);

    /**
     * Deletes the device with the provided <code>macAddress</code> from the database.
     *
     * @param macAddress the MAC address of the device
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean deleteDevice(String macAddress);

    /*=========================================================================*/

    /**
     * Modifies the <code>reported</code> flag of the device represented by <code>macAddress</code>.
     *
     * @param macAddress the MAC address of the device
     *
     * @return <code>true</code> if it was successful; otherwise <code>false</code>
     */
    public boolean reportStatus(String macAddress);

    /*=========================================================================*/

}

// EOF
