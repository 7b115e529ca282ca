/*
 * Gathers fifteen API service objects into one facade. The primary constructor first hands each
 * service a back-reference to the facade, then stores each one through the inherited setters, so a
 * service can later reach its siblings through the facade's accessors. The second constructor
 * creates a default JSON-backed instance of every service, album included, and delegates to the
 * primary one. Callers therefore get a wired object whose accessors return the same instances that
 * hold the back-reference.
 */
package fi.bralanor.api.json;

import fi.bralanor.api.SyveRioService;
import fi.bralanor.api.ISyveRioService;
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
import fi.bralanor.api.services.json.JsonAccountService;
import fi.bralanor.api.services.json.JsonAlbumService;
import fi.bralanor.api.services.json.JsonAuthService;
import fi.bralanor.api.services.json.JsonDownloadService;
import fi.bralanor.api.services.json.JsonFilesService;
import fi.bralanor.api.services.json.JsonFirmwareService;
import fi.bralanor.api.services.json.JsonLicensesService;
import fi.bralanor.api.services.json.JsonProfilesService;
import fi.bralanor.api.services.json.JsonPubsubService;
import fi.bralanor.api.services.json.JsonServicesService;
import fi.bralanor.api.services.json.JsonSetsService;
import fi.bralanor.api.services.json.JsonSyncService;
import fi.bralanor.api.services.json.JsonTestService;
import fi.bralanor.api.services.json.JsonTrashService;
import fi.bralanor.api.services.json.JsonUploadService;

/**
 * Facade that exposes the JSON-backed API services through the accessors inherited from
 * SyveRioService.
 */
public class JsonSyveRioService extends SyveRioService implements ISyveRioService {

	/**
	 * Takes one implementation per service interface; when it returns, each of the fifteen
	 * services has been given this object as its back-reference and has been stored in the
	 * matching accessor slot.
	 */
	public JsonSyveRioService(	IAccountService accountService,
								IAuthService authService,
								IDownloadService downloadService,
								IFilesService filesService,
								IFirmwareService firmwareService,
								ILicensesService licensesService,
								IProfilesService profilesService,
								IPubsubService pubsubService,
								IServicesService servicesService,
								ISetsService setsService,
								ISyncService syncService,
								ITestService testService,
								ITrashService trashService,
								IUploadService uploadService,
								IAlbumService albumService) {
		// Base state is set up before any service sees this object, so whatever the parent
		// constructor initialises is already in place when setSyveRioService runs.
		super();
        // Each service gets its back-reference first, so this escapes before construction ends.
        // Its service slots are not yet filled by this constructor at that point, so
        // setSyveRioService must not depend on them.
        accountService.setSyveRioService(this);
        authService.setSyveRioService(this);
        downloadService.setSyveRioService(this);
        filesService.setSyveRioService(this);
        firmwareService.setSyveRioService(this);
        licensesService.setSyveRioService(this);
        profilesService.setSyveRioService(this);
        pubsubService.setSyveRioService(this);
        servicesService.setSyveRioService(this);
        setsService.setSyveRioService(this);
        syncService.setSyveRioService(this);
        testService.setSyveRioService(this);
        trashService.setSyveRioService(this);
        uploadService.setSyveRioService(this);
        albumService.setSyveRioService(this);
        // Storing starts only after every back-reference is set, so by the time an accessor can
        // return a service, that service already knows its facade; each slot receives the very
        // instance that was passed in.
        setAccountService(accountService);
        setAuthService(authService);
        setDownloadService(downloadService);
    	setFilesService(filesService);
        setFirmwareService(firmwareService);
        setLicensesService(licensesService);
        setProfilesService(profilesService);
        setPubsubService(pubsubService);
        setServicesService(servicesService);
        setSetsService(setsService);
        setSyncService(syncService);
        setTestService(testService);
        setTrashService(trashService);
        setUploadService(uploadService);
        setAlbumService(albumService);
	}
    
    /**
     * Delegates to the primary constructor with a newly created default JSON service for each of
     * the fifteen slots, album included, so the result is wired exactly as if those instances had
     * been passed there directly.
     */
    public JsonSyveRioService(	JsonAccountService jsonAccountService,
					    		JsonAuthService jsonAuthService,
					    		JsonDownloadService jsonDownloadService,
            					JsonFilesService jsonFilesService,
            					JsonFirmwareService jsonFirmwareService, 
            					JsonLicensesService jsonLicensesService, 
            					JsonProfilesService jsonProfilesService,
            					JsonPubsubService jsonPubsubService,
            					JsonServicesService jsonServicesService,
            					JsonSetsService jsonSetsService, 
            					JsonSyncService jsonSyncService,
            					JsonTestService jsonTestService,
            					JsonTrashService jsonTrashService,
            					JsonUploadService jsonUploadService) {
    	this(	new JsonAccountService(),
				new JsonAuthService(),
				new JsonDownloadService(),
		    	new JsonFilesService(),
		    	new JsonFirmwareService(),
		    	new JsonLicensesService(),
		    	new JsonProfilesService(),
		    	new JsonPubsubService(),
		    	new JsonServicesService(),
		    	new JsonSetsService(), 
		    	new JsonSyncService(),
		    	new JsonTestService(),
		    	new JsonTrashService(),
		    	new JsonUploadService(),
		    	new JsonAlbumService());
    }

}
