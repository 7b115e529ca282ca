/*
 * Adapts the shared PTP camera support to the two Canon EOS models, selecting a Canon setting on
 * the PTP controller when a camera type is set. connect first tries the Wi-Fi gateway address and
 * falls back to discovery, both on port 15740, and getImageList gathers files through the
 * inherited PTP listing.
 */
package com.syverio.android.mobi.camera.canon;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.camera.ptpcam.PtpCamApi;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.PtpFileEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CanonApi extends PtpCamApi {


	public CanonApi() {
		TAG = "CanonApi";
	}

	@Override
	public List<CameraType> supportedCameras() {
		// Arrays.asList gives a fixed-size list backed by the array; sorting it in place works,
		// but callers cannot add or remove entries.
		List<CameraType> supported = Arrays.asList(
				CameraType.CANON_EOS_70D,
				CameraType.CANON_EOS_6D);

		Collections.sort(supported, new CameraApi.CameraTypeComparatorAsc());

		return supported;
	}


	@Override
	public void setCameraType(CameraType ct) {
		// The inherited setup runs before ptpCtlr.init(2), so the Canon setting is applied last in
		// this call.
		super.setCameraType(ct);
		ptpCtlr.init(2); // set this for canon cameras

	}

	@Override
	public List<CameraFile> getImageList()
	{
		// The PtpFileEntry list is local and dropped after the call; only the CameraFile list
		// filled by the inherited overload, called with 0, is returned.
		List<PtpFileEntry> images = new ArrayList<PtpFileEntry>();
		List<CameraFile> files = new ArrayList<CameraFile>();
		
		getImageList(images, files, 0);
		return files;
	}

	@Override
	public int connect()
	{
		int rc = 0;

		String addr = ConnectivityTask.getWifiGatewayAddress(SyveRioAndroid.mContext);
		if(addr != null)
		{
			String msg = "Connecting to " + addr;
			// A return code of 0 means connected and ends here; any other code falls through to
			// discovery.
			rc = ptpCtlr.connect(addr, 15740);
			if(rc == 0)
				return rc;
		}

		// A null discovery result yields -1; otherwise the code from connecting to the discovered
		// address is returned unchanged.
		addr = ptpCtlr.discover();
		if(addr == null)
		{
			rc = -1;
		}
		else
		{
			rc = ptpCtlr.connect(addr, 15740);
		}

		return rc;
	}


}
