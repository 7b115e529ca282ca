/*
 * Declares the full API service: on top of the base contract for credentials, URLs and
 * reauthentication, it exposes one accessor per service group, from accounts and albums through
 * uploads, pub/sub, trash and services. Callers reach each group's operations through the matching
 * getter on one instance.
 */
package fi.bralanor.api;

import fi.bralanor.api.services.IAccountService;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.api.services.IDownloadService;
import fi.bralanor.api.services.IFilesService;
import fi.bralanor.api.services.IFirmwareService;
import fi.bralanor.api.services.ILicensesService;
import fi.bralanor.api.services.IProfilesService;
import fi.bralanor.api.services.IPubsubService;
import fi.bralanor.api.services.IServicesService;
import fi.bralanor.api.services.ISetsService;
import fi.bralanor.api.services.ISyncService;
import fi.bralanor.api.services.ITestService;
import fi.bralanor.api.services.ITrashService;
import fi.bralanor.api.services.IUploadService;

public interface ISyveRioService extends ISyveRioServiceBase {
	public IAccountService getAccountService();
	public IAlbumService getAlbumService();
	public ILicensesService getLicensesService();
	public IAuthService getAuthService();
	public IFilesService getFilesService();
	public IProfilesService getProfilesService();
	public ISetsService getSetsService();
	public ISyncService getSyncService();
	public ITestService getTestService();
	public IFirmwareService getFirmwareService();
	public IDownloadService getDownloadService();
	public IUploadService getUploadService();
	public IPubsubService getPubsubService();
	public ITrashService getTrashService();
	public IServicesService getServicesService();
	/**
	 * Produces another instance typed as this full interface, so the copy offers the same
	 * accessors; what addCurrentCred changes is left to the implementation.
	 */
	public ISyveRioService cloneNewApiService(boolean addCurrentCred);
}
