/*
 * Serializable device record that extends the API library's `Device` with app-side settings. These
 * are an upload key, a soft-AP passphrase, a report status, endless-memory enable and threshold
 * values, an OTA permission value, a camera type and several integer flags. The flags are stored
 * as ints and read back through boolean methods that return true only for exactly 1, so 0, 2 or -1
 * all read as off. `toString` and `toShortString` build text from these values and from the
 * inherited name, MAC, type and firmware getters.
 */
package com.syverio.android.mobi.domain;

import com.syverio.android.mobi.camera.CameraType;

import java.io.Serializable;

public class Device extends fi.bralanor.api.domain.Device implements Serializable
{
	/**
	 * A fixed serialVersionUID ties serialized instances to this value rather than to a computed
	 * one; changing it makes previously serialized devices unreadable.
	 */
	private static final long serialVersionUID = 92345923492L;

	/**
	 * Numeric device kind codes.
	 */
	public static final int CARD_DEVICE			= 1;
	public static final int IOS_DEVICE			= 2;
	public static final int ANDROID_DEVICE		= 3;
	public static final int CAMERA_DEVICE 		= 4;
        public static final int MOBI_CARD_DEVICE        = 5;
        public static final int MOBI_PRO_DEVICE         = 6;
        public static final int FLASHAIR_DEVICE         = 7;

	public String uploadKey;
	
	public String softAPPPassphrase;
	
	public int reportStatus;
	
   	/**
   	 * These are boxed so that null can mean "never set": the getters return null until a setter
   	 * runs, and the setters take an int that is autoboxed.
   	 */
   	public Integer emEnable;
   	public Integer emThreshold;
   	
   	private int  allow;
   	
   	public CameraType cameraType;
        
   	public int turnOffCamera;
   	public int turnOffWifi;
        public int transferHires;
        public  int deleteOnTransfer;

        /**
         * Boxed, so it may be null as well as true or false.
         */
        public Boolean selectiveTransfer;

   	public void setUploadKey(String uploadKey) {
		this.uploadKey = uploadKey;
	}

	public String getUploadKey() {
		return uploadKey;
	}

	public void setSoftAPPassphrase(String softAPPPassphrase) {
		this.softAPPPassphrase = softAPPPassphrase;
	}

	public String getSoftAPPassphrase() {
		return softAPPPassphrase;
	}

	public int getReportStatus()
	{
		return this.reportStatus;
	}

	public void setReportStatus(int reportStatus)
	{
		this.reportStatus = reportStatus;
	}
	
	public Integer getEndlessMemoryEnable() {
		return emEnable;
	}

	public void setEndlessMemoryEnable(int emEnable) {
		this.emEnable = emEnable;
	}

	public Integer getEndlessMemoryThreshold() {
		return emThreshold;
	}

	public void setEndlessMemoryThreshold(int emThreshold) {
		this.emThreshold = emThreshold;
	}
	
    public int getAllowOTAUpdate() {
        return allow;
    }

    public void setAllowOTAUpdate(int allow) {
            this.allow = allow;
    }

        public void setCameraType(CameraType ctype)
        {
          this.cameraType = ctype;
        }

        public CameraType getCameraType()
        {
          return this.cameraType;
        }

        public void setTurnOffCamera(int val)
        {
          this.turnOffCamera = val;
        }

        public boolean turnOffCameraEnabled()
        {
          // Only the value 1 counts as enabled; the same rule applies to the Wi-Fi, hi-res and
          // delete flags below.
          return ((turnOffCamera == 1) ? true : false);
        }

        public void setTurnOffWifi(int val)
        {
          this.turnOffWifi = val;
        }

        public boolean turnOffWifiEnabled()
        {
          return ((turnOffWifi == 1) ? true : false);
        }

        public void setTransferHires(int val)
        {
          this.transferHires = val;
        }

        public boolean transferHiresEnabled()
        {
          return ((transferHires == 1) ? true : false);
        }

        public boolean isDeleteOnTransfer()
        {
          return ((deleteOnTransfer == 1) ? true : false);
        }

        public void setDeleteFlag(int val)
        {
          this.deleteOnTransfer = val;
        }
	/**
	 * A null firmware version is left out entirely, while other null values, such as an unset
	 * emEnable, are printed as the text "null" by string concatenation.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("name=").append(getName()).append(' ');
		buff.append("mac=" + getMac()).append(' ');
		buff.append("type=" + getType()).append(' ');
		buff.append("uploadKey=" + getUploadKey()).append(' ');
		buff.append("reportStatus=" + getReportStatus()).append(' ');
		buff.append("emEnable=" + getEndlessMemoryEnable()).append(' ');
		buff.append("emThreshold=" + getEndlessMemoryThreshold()).append(' ');
		if (getFirmwareVersion() != null)
			buff.append("firmwareVersion=" + getFirmwareVersion()).append(' ');
		buff.append("allowOTA=" + getAllowOTAUpdate()).append(' ');
		
		return buff.toString();
	}

        public String toShortString(int no) {
                StringBuffer buff = new StringBuffer();

                // `no` is zero-based and shown one-based with no separator after the name. For
                // example, name "Card", no=2, passphrase "abc" and MAC "00:11" give "Card3 - abc &
                // 00:11".
                buff.append(getName()).append((no + 1) + " - ");
                buff.append(getSoftAPPassphrase()).append(" & ");
                buff.append(getMac());

                return buff.toString();
        }

}
