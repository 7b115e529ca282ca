/*
 * Gathers fifteen API service objects into one client and hands each of them a back-reference to
 * the client that holds it. The fifteen-argument constructor does that wiring; the other two
 * constructors leave every service null, and the setters only store a reference.
 * cloneNewApiService builds a second client by creating fresh instances of the current services'
 * classes and wiring them the same way. The clone shares the options map with this client and,
 * when asked, the credentials too. Options, credentials and re-authentication live in
 * SyveRioServiceBase.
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

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Main service class giving access to the individual Eye-Fi API services.
 *
 */
public class SyveRioService extends SyveRioServiceBase implements ISyveRioService {
    /**
     * Each field stays null until the fifteen-argument constructor or its setter fills it;
     * cloneNewApiService calls getClass() on all fifteen, so it needs every one set.
     */
    private IAccountService accountService;
    private IAuthService authService;
    private IDownloadService downloadService;
    private IFilesService filesService;
    private IFirmwareService firmwareService;
    private ILicensesService licensesService;
    private IProfilesService profilesService;
    private IPubsubService pubsubService;
    private IServicesService servicesService;
    private ISetsService setsService;
    private ISyncService syncService;
    private ITestService testService;
    private ITrashService trashService;
    private IUploadService uploadService;
    private IAlbumService albumService;
    
    /**
     * Neither initialize nor any service setter runs here. The unauthenticated-method and locale
     * tables stay empty, and every service getter returns null until those are called.
     */
    public SyveRioService() {
        super();
    }
    
    /**
     * The base constructor runs initialize with this map, filling the method and locale tables,
     * but the service fields still start null.
     */
    public SyveRioService(final Map<String, String> apiOptions) {
        super(apiOptions);
    }

    /**
     * This constructor implicitly calls the base no-argument constructor, so initialize has not
     * run when it finishes; cloneNewApiService calls initialize right after. Each service is given
     * this instance through setSyveRioService before it is stored. A null argument throws
     * NullPointerException at its setSyveRioService call.
     */
    public SyveRioService(IAccountService accountService, IAuthService authService, IDownloadService downloadService,
            IFilesService filesService, IFirmwareService firmwareService, ILicensesService licensesService,
            IProfilesService profilesService, IPubsubService pubsubService, IServicesService servicesService,
            ISetsService setsService, ISyncService syncService, ITestService testService, ITrashService trashService,
            IUploadService uploadService, IAlbumService albumService) {
        accountService.setSyveRioService(this);
        setAccountService(accountService);
        authService.setSyveRioService(this);
        setAuthService(authService);
        downloadService.setSyveRioService(this);
        setDownloadService(downloadService);
        filesService.setSyveRioService(this);
        setFilesService(filesService);
        firmwareService.setSyveRioService(this);
        setFirmwareService(firmwareService);
        licensesService.setSyveRioService(this);
        setLicensesService(licensesService);
        profilesService.setSyveRioService(this);
        setProfilesService(profilesService);
        pubsubService.setSyveRioService(this);
        setPubsubService(pubsubService);
        servicesService.setSyveRioService(this);
        setServicesService(servicesService);
        setsService.setSyveRioService(this);
        setSetsService(setsService);
        syncService.setSyveRioService(this);
        setSyncService(syncService);
        testService.setSyveRioService(this);
        setTestService(testService);
        trashService.setSyveRioService(this);
        setTrashService(trashService);
        uploadService.setSyveRioService(this);
        setUploadService(uploadService);
        albumService.setSyveRioService(this);
        setAlbumService(albumService);
    }

    @Override
    public IAccountService getAccountService() {
        return accountService;
    }

    /**
     * The setters only store the reference. A service passed in here keeps whatever back-reference
     * it already had, because setSyveRioService is called only by the constructor above.
     */
    public void setAccountService(IAccountService accountService) {
        this.accountService = accountService;
    }

    @Override
    public IAuthService getAuthService() {
        return authService;
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    @Override
    public IDownloadService getDownloadService() {
        return downloadService;
    }

    public void setDownloadService(IDownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @Override
    public IFilesService getFilesService() {
        return filesService;
    }

    public void setFilesService(IFilesService filesService) {
        this.filesService = filesService;
    }

    @Override
    public IFirmwareService getFirmwareService() {
        return firmwareService;
    }

    public void setFirmwareService(IFirmwareService firmwareService) {
        this.firmwareService = firmwareService;
    }

    @Override
    public ILicensesService getLicensesService() {
        return licensesService;
    }

    public void setLicensesService(ILicensesService licensesService) {
        this.licensesService = licensesService;
    }

    @Override
    public IProfilesService getProfilesService() {
        return profilesService;
    }

    public void setProfilesService(IProfilesService profilesService) {
        this.profilesService = profilesService;
    }

    @Override
    public IPubsubService getPubsubService() {
        return pubsubService;
    }

    public void setPubsubService(IPubsubService pubsubService) {
        this.pubsubService = pubsubService;
    }

    @Override
    public IServicesService getServicesService() {
        return servicesService;
    }

    public void setServicesService(IServicesService servicesService) {
        this.servicesService = servicesService;
    }

    @Override
    public ISetsService getSetsService() {
        return setsService;
    }

    public void setSetsService(ISetsService setsService) {
        this.setsService = setsService;
    }

    @Override
    public ISyncService getSyncService() {
        return syncService;
    }

    public void setSyncService(ISyncService syncService) {
        this.syncService = syncService;
    }

    @Override
    public ITestService getTestService() {
        return testService;
    }

    public void setTestService(ITestService testService) {
        this.testService = testService;
    }

    @Override
    public ITrashService getTrashService() {
        return trashService;
    }

    public void setTrashService(ITrashService trashService) {
        this.trashService = trashService;
    }

    @Override
    public IUploadService getUploadService() {
        return uploadService;
    }

    public void setUploadService(IUploadService uploadService) {
        this.uploadService = uploadService;
    }

    @Override
    public IAlbumService getAlbumService() {
        return albumService;
    }

    public void setAlbumService(IAlbumService albumService) {
        this.albumService = albumService;
    }

    /**
     * Creates a new instance of the runtime class of each current service, so the copy shares none
     * of this client's service objects, while the options map is shared. With
     * preserveCredentialsAndAuth, the clone also shares the credentials map and selects the same
     * current credential. Either way it takes this client's device MAC address and type. Returns
     * null when a service cannot be created reflectively.
     */
    @Override
    public ISyveRioService cloneNewApiService(boolean preserveCredentialsAndAuth) {
        ISyveRioService clonedService = null;
        try {
            // getConstructor finds only a public no-argument constructor. A service class without
            // one raises NoSuchMethodException, which is caught below, and the method then returns
            // null.
            Constructor<?> constructor = getAccountService().getClass().getConstructor();
            IAccountService accountService = (IAccountService) constructor.newInstance();
            constructor = getAuthService().getClass().getConstructor();
            IAuthService authService = (IAuthService) constructor.newInstance();
            constructor = getDownloadService().getClass().getConstructor();
            IDownloadService downloadService = (IDownloadService) constructor.newInstance();
            constructor = getFilesService().getClass().getConstructor();
            IFilesService filesService = (IFilesService) constructor.newInstance();
            constructor = getFirmwareService().getClass().getConstructor();
            IFirmwareService firmwareService = (IFirmwareService) constructor.newInstance();
            constructor = getLicensesService().getClass().getConstructor();
            ILicensesService licensesService = (ILicensesService) constructor.newInstance();
            constructor = getProfilesService().getClass().getConstructor();
            IProfilesService profilesService = (IProfilesService) constructor.newInstance();
            constructor = getPubsubService().getClass().getConstructor();
            IPubsubService pubsubService = (IPubsubService) constructor.newInstance();
            constructor = getServicesService().getClass().getConstructor();
            IServicesService servicesService = (IServicesService) constructor.newInstance();
            constructor = getSetsService().getClass().getConstructor();
            ISetsService setsService = (ISetsService) constructor.newInstance();
            constructor = getSyncService().getClass().getConstructor();
            ISyncService syncService = (ISyncService) constructor.newInstance();
            constructor = getTestService().getClass().getConstructor();
            ITestService testService = (ITestService) constructor.newInstance();
            constructor = getTrashService().getClass().getConstructor();
            ITrashService trashService = (ITrashService) constructor.newInstance();
            constructor = getUploadService().getClass().getConstructor();
            IUploadService uploadService = (IUploadService) constructor.newInstance();
            constructor = getAlbumService().getClass().getConstructor();
            IAlbumService albumService = (IAlbumService) constructor.newInstance();

            // Going through the wiring constructor makes each new service point at the clone
            // rather than at this client.
            clonedService = new SyveRioService(accountService, authService, downloadService, filesService,
                    firmwareService, licensesService, profilesService, pubsubService, servicesService, setsService,
                    syncService, testService, trashService, uploadService, albumService);
            // setApiOptions stores the reference, so both clients read and write one options map;
            // initialize also fills the clone's own method and locale tables.
            clonedService.initialize(getApiOptions());
            if (preserveCredentialsAndAuth) {
                // Both clients now hold the same map and the same credential objects, so a token
                // written into a credential by either one is seen by the other.
                clonedService.setCredentials(getCredentials());
                // getCurrentCredential() must be non-null here. Otherwise this line throws
                // NullPointerException, which is not among the caught exceptions and so reaches
                // the caller.
                clonedService.setCurrentCredential(getCurrentCredential().getAuthId());
                clonedService.setDeviceType(getDeviceType());
                clonedService.setDeviceMACAddress(getDeviceMACAddress());
            }
            else {
                clonedService.removeAllAuthTokens();
            }
            // Runs on both branches, so the clone always carries this client's device MAC address
            // and type.
            clonedService.setDeviceMACAddress(getDeviceMACAddress());
            clonedService.setDeviceType(getDeviceType());
        }
        catch (SecurityException e) {
            // Each reflective failure is logged through the base logger, and clonedService stays
            // null because these failures arise before the new client is built.
            // InvocationTargetException wraps an exception thrown inside a service constructor,
            // and an abstract service class gives InstantiationException.
            if (logger.isWarnEnabled()) logger.debug("cloneNewApiService", e);
        }
        catch (NoSuchMethodException e) {
            if (logger.isWarnEnabled()) logger.debug("cloneNewApiService", e);
        }
        catch (IllegalArgumentException e) {
            if (logger.isWarnEnabled()) logger.debug("cloneNewApiService", e);
        }
        catch (InstantiationException e) {
            if (logger.isWarnEnabled()) logger.debug("cloneNewApiService", e);
        }
        catch (IllegalAccessException e) {
            if (logger.isWarnEnabled()) logger.debug("cloneNewApiService", e);
        }
        catch (InvocationTargetException e) {
            if (logger.isWarnEnabled()) logger.debug("cloneNewApiService", e);
        }

        // Null after any caught reflection failure, so callers must check the result before use.
        return clonedService;
    }
}
