/*
 * Nikon support built on the PTP camera API: it lists the supported Nikon models, initializes the
 * shared PTP controller once a camera type is set, and connects that controller on port 15740. The
 * host is the Wi-Fi gateway address when one is known, otherwise a configured host or a
 * model-dependent default.
 */
package com.syverio.android.mobi.camera.nikon;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.camera.ptpcam.PtpCamApi;
import com.syverio.android.mobi.services.ConnectivityTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NikonApi extends PtpCamApi {
	public NikonApi() {
		TAG = "NikonApi";
	}

	@Override
	public List<CameraType> supportedCameras() {
		List<CameraType> lst = Arrays.asList(
				CameraType.NIKON_D750,
				CameraType.NIKON_D5300, CameraType.NIKON_D5500, CameraType.NIKON_D7200,
				CameraType.NIKON_1_J5,
				CameraType.NIKON_WU_1a, CameraType.NIKON_WU_1b
				);
		// Arrays.asList returns a fixed-size list backed by its array, so sorting it in place
		// works, but adding or removing entries would throw.
		Collections.sort(lst, new CameraApi.CameraTypeComparatorAsc());
		return lst;
	}
	
	@Override
	public void setCameraType(CameraType type) {
		super.setCameraType(type);
		ptpCtlr.init(1);		// Activate after we set cameratype
	}
	
	@Override
	public int connect() {
		int rc;
		
		String gateway = ConnectivityTask.getWifiGatewayAddress(SyveRioAndroid.mContext);
		if (gateway != null) {
			String msg = "Connecting to " + gateway;
			rc = ptpCtlr.connect(gateway, 15740);
		} else {
			// No gateway known: camera model 6 uses a different default address
			if (cameraType.cameraModel() == CameraNames.CAMERA_MODEL_1_J5)
				rc = ptpCtlr.connect(CameraNames.urlBase("camera_host_nikon", "192.168.0.1"), 15740);
			else
				rc = ptpCtlr.connect(CameraNames.urlBase("camera_host_nikon", "192.168.1.1"), 15740);
		}
		return rc;
	}
}
