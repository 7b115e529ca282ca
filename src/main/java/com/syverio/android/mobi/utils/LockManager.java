package com.syverio.android.mobi.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the CPU, WiFi and screen locks among components: each component owns one bit, and
 * lockState keeps one bitmask of holders per lock type. A system lock is held while its mask is
 * non-zero.
 */
public class LockManager {
    public static final String TAG = "SyverioLockManager";

    public static final String LOCKTYPE_CPU_NAME = "CPU";
    public static final String LOCKTYPE_WIFI_NAME = "WIFI";
    public static final String LOCKTYPE_SCREEN_NAME = "SCREEN";

    public static final int LOCK_TYPE_CPU = 0;
    public static final int LOCK_TYPE_WIFI = 1;
    public static final int LOCK_TYPE_SCREEN = 2;

    private static PowerManager.WakeLock screenLock, cpuLock;
    protected static WifiManager.WifiLock wifiLock;
    protected static LockManager manager = null;
    protected static WifiManager wifiMgr;
    private long lockCount = 1;
    protected long[] lockState = new long[3];

    /**
     * Requires SyveRioAndroid.mContext to be set before the first call. The WiFi manager and lock
     * and the CPU and screen wake locks are created once.
     */
    public static synchronized LockManager getInstance() {
        if (manager == null) {
            manager = new LockManager();
        }

        if (wifiMgr == null) {
            wifiMgr = (WifiManager) SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock(TAG);
        }

        if (cpuLock == null || screenLock == null) {
            PowerManager pm = (PowerManager) SyveRioAndroid.mContext.getSystemService(Context.POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            screenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        }

        return manager;
    }

    /**
     * Allocate a new component lock. These locks are individual locks which are
     * granted by CPU/WIFI/SCREEN to prevent them from being turned off.
     * Components can request locks for any/all of these components/states. Callers should
     * get a lock, and then acquire/release to get the appropriate CPU/WiFi/Screen locks.
     * @param who name of client requesting the lock - this allows you to determine
     * which components have locks allocated.
     */
    public synchronized ComponentLock allocateLock(String who) {
        
        // First check for duplicate allocation requests
        for (ComponentLock complock : allocatedLocks) {
            // An owner name that was already allocated gets its existing lock back, so two clients
            // that use the same name share one bit.
            if (complock.owner.equals(who)) {
                return complock;
            }
        }
        
        // Now allocate a new lock
        if ((lockCount & 0x8000000000000000L) != 0) {
            Log.e(TAG, "Out of locks");
            return null;
        } else {
            ComponentLock complock = new ComponentLock();
            complock.owner = who;
            complock.lock = lockCount;
            allocatedLocks.add(complock);
            lockCount = (lockCount << 1);
            return complock;
        }
    }

    List<ComponentLock> allocatedLocks = new ArrayList<ComponentLock>();

    /**
     * Valid types are 0 to 2, the indices of lockState.
     */
    protected final boolean validLockType(int type) {
        if (type < 0 || type >= lockState.length) {
            return false;
        }
        return true;
    }

    private String getLockName(int type) {
        String typeName = "UNKNOWN";
        switch (type) {
            case 0:
                typeName = "CPU";
                break;
            case 1:
                typeName = "WIFI";
                break;
            case 2:
                typeName = "SCREEN";
                break;
        }
        return typeName;
    }

    private void dumpState() {
        String state = "Lock state: " + getLockName(0) + "=" + lockState[0] + ", " + getLockName(1) + "=" 
                + lockState[1] + ", " + getLockName(2) + "=" + lockState[2];
        for (ComponentLock lock : allocatedLocks) {
            String lockInfo = "  Lock(" + lock.owner + "):" + lock.lock + " " + getLockName(0) + "=" + ((lock.lock & lockState[0]) > 0 ? "yes" : "no") 
                    + " " + getLockName(1) + "=" + ((lock.lock & lockState[1]) > 0 ? "yes" : "no") 
                    + " " + getLockName(2) + "=" + ((lock.lock & lockState[2]) > 0 ? "yes" : "no");
        }
        
    }
    
    /**
     * Acquire a lock of the given type for a component. The underlying
     * CPU/WiFi/screen lock is taken when the first component acquires it.
     * 
     * @param type one of LOCK_TYPE_CPU, LOCK_TYPE_WIFI, LOCK_TYPE_SCREEN
     * @param complock component lock previously allocated with allocateLock()
     * @return bitmask of components holding this lock type, or 0 for an invalid type
     */
    public final synchronized long acquireLock(int type, ComponentLock complock) {
        if (!validLockType(type)) {
            Log.e(TAG, "INVALID LOCK: type=" + type);
            return 0;
        }

        // The system lock is acquired only when the first holder arrives. Failures from acquire
        // are ignored, and the holder's bit is set anyway.
        if (lockState[type] == 0) {
            switch (type) {
                case LOCK_TYPE_CPU:
                    try {
                        cpuLock.acquire();
                    } catch (Exception e) {
                    }
                    break;
                case LOCK_TYPE_WIFI:
                    try {
                        wifiLock.acquire();
                    } catch (Exception e) {
                    }
                    break;
                case LOCK_TYPE_SCREEN:
                    try {
                        screenLock.acquire();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        // Acquiring the same type again sets the same bit again, so repeat calls neither stack nor
        // need matching releases.
        lockState[type] |= complock.lock;
        return lockState[type];
    }

    /**
     * Release a lock of the given type held by a component. The underlying
     * CPU/WiFi/screen lock is released when no component holds it anymore.
     * 
     * @param type one of LOCK_TYPE_CPU, LOCK_TYPE_WIFI, LOCK_TYPE_SCREEN
     * @param complock component lock previously allocated with allocateLock()
     * @return bitmask of components still holding this lock type
     */
    public final synchronized long releaseLock(int type, ComponentLock complock) {
        // Unlike acquireLock, this does not validate type, so type must be 0 to 2. Releasing a bit
        // that is not held leaves the state unchanged.
        long oldState = lockState[type];
        lockState[type] = lockState[type] & ~complock.lock;

        // The system lock is released only when the last holder leaves. Release failures are
        // ignored.
        if (oldState > 0 && lockState[type] == 0) {
            switch (type) {
                case LOCK_TYPE_CPU:
                    try {
                        cpuLock.release();
                    } catch (Exception e) {
                    }
                    break;
                case LOCK_TYPE_WIFI:
                    try {
                        wifiLock.release();
                    } catch (Exception e) {
                    }
                    break;
                case LOCK_TYPE_SCREEN:
                    try {
                        screenLock.release();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
        return lockState[type];
    }

    /**
     * Check whether a component holds a lock of the given type
     * 
     * @param type one of LOCK_TYPE_CPU, LOCK_TYPE_WIFI, LOCK_TYPE_SCREEN
     * @param complock component lock to check
     * @return true if the component holds the lock
     */
    public final synchronized boolean hasLock(int type, ComponentLock complock) {
        // The > 0 test works because lock bits never include the sign bit.
        return (lockState[type] & complock.lock) > 0;
    }
}
