/*
 * Finds a camera over UPnP through the Cling Android service, then lists and downloads its media
 * via the ContentDirectory service. connect binds the service and polls until the registry
 * listener has recorded a remote device or a minute has passed. getImageList browses that device's
 * content tree from root id 0 and collects items into the shared browseItems list. It turns them
 * into SonyFile entries whose paths are full HTTP URLs, which transferPhoto downloads directly.
 * close unbinds the service and clears the static upnpService handle, which all instances share.
 */
package com.syverio.android.mobi.camera.sony;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UDAServiceTypeHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.json.JSONObject;
import org.seamless.util.logging.LoggingUtil;

public class SonyDLNAApi implements CameraApi
{

  public static final String  TAG             = "SonyDLNAApi";

  /**
   * Static, so every instance sees the same service handle. It is set in onServiceConnected and
   * cleared on disconnect and in close.
   */
  static AndroidUpnpService upnpService;

  LocalDevice         lDevice;
  /**
   * Holds the first remote device the registry listener reports; later devices never replace it.
   * getImageList browses only this device.
   */
  RemoteDevice        rDevice;

  private Context context;

  WifiManager.MulticastLock multicastLock;

  Object              discoverLock    = new Object();

  enum BrowseState {
    BROWSE_IDLE,
    BROWSE_STARTED,
    BROWSE_RUNNING,
    BROWSE_DONE,
    BROWSE_FAILED
  };

  /**
   * Written by browseTarget: STARTED before the root browse runs, then DONE from its received
   * callback, or FAILED on a failure callback, an exception or a missing control point.
   */
  BrowseState browseState = BrowseState.BROWSE_IDLE;

  protected String cmdGetMediaList()
  {
    return "";
  }

  public SonyDLNAApi(Context context) {
    this.context = context;
  }

  @Override
  public int connect()
  {
    // Explicitly start discovery
    setupService();

    // Wait for up to 1 min for device to be found
    waitOnDiscover(60000);
    // The result only shows whether the service connection arrived, not whether a device was
    // found. rDevice may still be null, in which case getImageList returns an empty list.
    return upnpService == null ? -1 : 0;
  }

  private void waitOnDiscover(long timeout/*millis*/)
  {
    // rDevice is checked only after each 5-second sleep, so a call always waits at least 5
    // seconds. 60000 ms allows at most 12 steps. An interrupt ends the current sleep early but
    // still counts as a full step.
    int maxtimeout = 5; // secs
    while (timeout > 0) {
      try {
        Thread.sleep(maxtimeout * 1000);
      } catch (InterruptedException e) {
      }
      timeout -= maxtimeout * 1000;

      if (rDevice != null) {
        break;
      }
    }
  }

  @Override
  public List<CameraType> supportedCameras()
  {
    // Arrays.asList returns a fixed-size list that can still be sorted in place; add or remove on
    // it would throw.
    List<CameraType> cameras = Arrays.asList(new CameraType[]{CameraType.SONY_NEX6,
        CameraType.SONY_RX100_IV});
    Collections.sort(cameras, new CameraApi.CameraTypeComparatorAsc());
    return cameras;
  }

  @Override
  public void setCameraType(CameraType cameraType)
  {
  }

  @Override
  public void setPassphrase(String passphrase) {

  }


  public class CamInfo extends BaseCamInfo
  {
  }

  @Override
  public boolean clearSelectedImages()
  {
    return true;
  }

  @Override
  public BaseCamInfo getCamInfo()
  {
    return null;
  }

  @Override
  public List<String> getDirectories()
  {
    List<String> dirs = new ArrayList<String>();
    return dirs;
  }

  @Override
  public void setContinuationToken(String continuationToken) {}

  @Override
  public String getContinuationToken() { return null; }
  
  private String getDate(Item item) {
    // An ImageItem carries its own date. Other items fall back to scanning their properties for a
    // descriptor named date, where the last match wins and no match returns null.
    String date = null;
    if (item instanceof ImageItem) {
      date = ((ImageItem) item).getDate();
    } else {
      List <DIDLObject.Property> props = item.getProperties();
      if (props == null || props.size() == 0) {
        date = null;
      } else {
        for (DIDLObject.Property prop : props) {
          if (prop.getDescriptorName().equals("date")) {
            date = prop.getValue().toString();
          }
        }
      }
    }
    return date;
  }
  
  private String setUrlResolution(String url) {
    // replaceAll takes regexes, but neither pattern contains metacharacters. e.g.
    // a/DSC_LRG_1.JPG?f=JPEG_LRG first becomes a/DSC_1.JPG?f=JPEG_LRG and then a/DSC_1.JPG?f=JPEG.
    return url.replaceAll("LRG_", "").replaceAll("JPEG_LRG", "JPEG");
  }

  @Override
  public List<CameraFile> getImageList() {
    List <CameraFile> files = new ArrayList<CameraFile> ();
    // Reads rDevice once, so the whole listing works against a single device reference.
    Device camDevice = rDevice;
    if (camDevice == null) {
      Log.e(TAG, "No devices");
    } else {
      String m = "Remote device: " + camDevice.toString();

      // Get the image list
      Service camService = camDevice.findService(new UDAServiceType("ContentDirectory"));
      if (camService != null) {
        // Cleared first because browsing only appends. browseTarget blocks on the Future, and its
        // received callback browses every child container before returning, so the whole tree is
        // collected by the time this call ends.
        browseItems.clear();
        browseTarget(camService, "0");
        Locale external = Locale.US;
        TimeZone tz = TimeZone.getTimeZone("GMT");
        // parse ignores any text after the seconds, such as a zone suffix or fraction, so every
        // time is taken as GMT. kk takes hours 1-24.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", external);
        df.setTimeZone(tz);
        try {

          // Iterates over a copy, because iterating a synchronizedList is not itself synchronized.
          for (Item item: new ArrayList<Item>(browseItems)) {
            String title = item.getTitle();
            Long date = null;

            Res r = item.getFirstResource();
            // Items without a title or without a resource are skipped silently.
            if (title != null && r != null) {
              try {
                String dateStr = getDate(item);
                if (dateStr != null) {
                  try {
                    // Epoch milliseconds become seconds. An unparsable date leaves date null,
                    // which is stored as 0 in the SonyFile.
                    date = df.parse(dateStr).getTime() / 1000;
                  } catch (Exception e) {
                    m = "Illegal date: " + dateStr;
                  }
                }
                
                Long sz = r.getSize();
                String urlRaw = r.getValue();
                // The resource URL is percent-decoded as UTF-8 before the rewrite. transferPhoto
                // later fetches this decoded form.
                String url = URLDecoder.decode(urlRaw, "UTF-8");
                url = setUrlResolution(url);
                m = "Adding file " + title + " sz " + sz;
                m = "   sz " + sz + "   date " + date + "   url " + url + "   urlRaw " + urlRaw;
  
                // Determine the type of file
                Integer type;
                // Type codes are 1 for image, 2 for video and 0 for anything else. A missing size
                // is stored as 0.
                if (item instanceof ImageItem) {
                  type = 1;
                } else if (item instanceof VideoItem) {
                  type = 2;
                } else {
                  type = 0;
                }
  
                SonyFile sf = new SonyFile(url, title, (sz!=null)?sz:0, (date!=null)?date:0, type);
                m = sf.toString();
                files.add(sf);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        } catch (Throwable t) {
          Log.e(TAG, "Failed to parse media list");
          t.printStackTrace();
        }

        m = "Found " + files.size() + " files";
      }
    }
    return files;
  }

  @Override
  public boolean hasNewMediaSupport() {
    return false;
  }

  @Override
  public List<CameraFile> getNewMediaFiles() {
    return null;
  }

  @Override
  public void clearNewMediaFiles(List<CameraFile> processed) {
    return;
  }

  @Override

  public boolean hasSelectiveTransfer() { return false; }

  @Override
  public List<CameraFile> getSelectedImageList()
  {
    List <CameraFile> files = new ArrayList<CameraFile> ();
    return files;
  }

  @Override
  public boolean transferPhoto(CameraTransfer.TransferInstance instance, File dstFile, CameraFile cameraFile)
  {
    boolean success = true;

    String imgUrl = cameraFile.path;
    byte pkt[] = new byte[4096];
    // path is already a full URL taken from the ContentDirectory resource, so no base is prefixed.
    // A non-2xx status deletes the partial file; no size check is made.
    int status = SimpleHttp.getFile(instance, imgUrl, dstFile, pkt);
    if (status / 100 != 2) {
      String msg = "failed to transfer photo: " + imgUrl;
      dstFile.delete();
      success = false;
    }

    return success;
  }

  @Override
  public boolean enableMediaTransferMode()
  {
    return true;
  }

  @Override
  public boolean turnOffWifi()
  {
    // This stub always returns true
    return true;
  }

  @Override
  public boolean turnOffCamera()
  {
    // This stub always returns true
    return true;
  }

  @Override
  public boolean checkForNewPhotos(Long since)
  {
    return true;
  }


  @Override
  public JSONObject getStatus()
  {
    return null;
  }

  @Override
  public int getTotalPhotos() throws IllegalArgumentException {
    return -1;
  }

  @Override
  public int getTotalVideos() throws IllegalArgumentException {
    return -1;
  }

  @Override
  public void setDateTime(Long time)
  {
  }

  @Override
  public boolean turnOnWifi()
  {

    throw new IllegalArgumentException("Not supported");
  }

  @Override
  public boolean open()
  {
    return true;
  }

  @Override
  public void close()
  {
    // unbindService is called only while bound. upnpService is then cleared for every instance,
    // because the field is static.
    if (serviceBound) {
      shutdownService();
      serviceBound = false;
    }
    upnpService = null;
    if (multicastLock != null) {
      WifiManager wifi = (WifiManager)SyveRioAndroid.mContext.getSystemService(Context.WIFI_SERVICE);
      multicastLock.release();
    }
  }

  @Override
  public String takePhoto(int delayInMillis) throws FileNotFoundException, IOException
  {
    return null;
  }

  @Override
  public boolean startVideo()
  {
    return false;
  }

  @Override
  public String[] stopVideo()
  {
    return null;
  }

  public class SonyFile extends CameraFile
  {
    Integer type;

    public SonyFile(String path, String name, long size, long date, Integer type) {
      super(path, name, size, date);
      this.type = type;
    }

    @Override
    public String toString() {
      String s = super.toString();
      s += " type:" + type;
      return s;
    }
  };

  @Override
  public boolean setProfile(JSONObject json)
  {
    return false;
  }

  @Override
  public JSONObject getSettingsProfile()
  {
    return new JSONObject();
  }

  @Override
  public void setSearchData(ContentValues data) {}

  @Override
  public void setTransferHires(boolean transferHires) {}

  //
  // Content directory api
  //
  List<Item> browseItems = Collections.synchronizedList(new ArrayList<Item>());

  /**
   * Browses the direct children of target with filter *, start index 0 and at most 2000 results,
   * sorted on dc:date with the ascending flag false. Results land in the browseItems list through
   * processContent.
   */
  protected void browseTarget(Service camService, String target) {
    ControlPoint cp;
    Browse complexBrowseAction = new Browse(
        camService, target, BrowseFlag.DIRECT_CHILDREN, "*", 0, 2000l,
        new SortCriterion(false, "dc:date")) {

      @Override
      public void received(ActionInvocation actionInvocation, DIDLContent didl) {
        String m = "received  " + didl.getCount();
        processContent(camService, didl);
        browseState = BrowseState.BROWSE_DONE;
      }
      @Override
      public void updateStatus(Status status) {
      }

      @Override
      public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        String msg = "Browse failure: " + defaultMsg;
        browseState = BrowseState.BROWSE_FAILED;
      }
    };

    // Without a connected service or control point nothing is sent, and the state goes straight to
    // FAILED.
    if (upnpService != null && upnpService.getControlPoint() != null) {
      cp = upnpService.getControlPoint();
      browseState = BrowseState.BROWSE_STARTED;
      try {
        cp.execute(complexBrowseAction).get();
      } catch (Exception e) {
        browseState = BrowseState.BROWSE_FAILED;
      }
    } else {
      browseState = BrowseState.BROWSE_FAILED;
    }
  }

  /**
   * Sends the same request as browseTarget but leaves browseState alone and swallows failures. It
   * returns 0 whenever a control point exists, even if the browse failed, and -1 only when the
   * service is not connected.
   */
  protected int browseChild(Service camService, String target) {
    int ret = -1;
    ControlPoint cp;

    String m = "browseChild " + target;

    Browse complexBrowseAction = new Browse(
        camService, target, BrowseFlag.DIRECT_CHILDREN, "*", 0, 2000l,
        new SortCriterion(false, "dc:date")) {

      @Override
      public void received(ActionInvocation actionInvocation, DIDLContent didl) {
        processContent(camService, didl);
      }
      @Override
      public void updateStatus(Status status) {
      }

      @Override
      public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        String msg = "Browse failure: " + defaultMsg;
      }
    };

    if (upnpService != null && upnpService.getControlPoint() != null) {
      cp = upnpService.getControlPoint();
      ret = 0;
      try {
        cp.execute(complexBrowseAction).get();
      } catch (Exception e) {
      }
    }

    return ret;
  }

  /**
   * Items found directly in the reply and inside its containers go into browseItems. Each
   * container and its sub-containers are queued and browsed afterwards through browseChild, which
   * calls back here, so the walk recurses depth-first through the tree.
   */
  protected void processContent(Service camService, DIDLContent didl) {
    String m = "received  " + didl.getCount();
    List<Container> containers = new ArrayList<Container>();

    List <Container> lc = didl.getContainers();
    if (lc != null) {
      // Add items from the containers
      for (Container c: lc) {
        // Add the container to the list
        containers.add(c);

        List <Item> list = c.getItems();

        // Check for sub containers
        List <Container> slc = c.getContainers();
        for (Container sc: slc) {
          m = "Sub-container " + sc.getTitle() + " id " + sc.getId();
          containers.add(sc);
        }

        // Add items to the browse list
        for (Item item: list) {
          m = "item: " + item.getRefID() + " " + item.getDescMetadata();
          browseItems.add(item);
        }
      }
    }

    List <Item> li = didl.getItems();
    if (li != null) {
      m = "Noof items: " + li.size();
      for (Item item: li) {
        browseItems.add(item);
      }
    }

    // Browse the collected containers
    for (Container c: containers) {
      m = "Browse target: " + c.getId() + " " + c.getTitle();
      browseChild(camService, c.getId());
    }
  }

  //
  // Methods for service discovery
  //
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Adds the listener before handing each device already in the registry to its deviceAdded. It
    // then starts an asynchronous search for ContentDirectory devices, whose answers arrive
    // through the listener.
    public void onServiceConnected(ComponentName className, IBinder service) {
      upnpService = (AndroidUpnpService) service;

      // Getting ready for future device advertisements
      upnpService.getRegistry().addListener(registryListener);

      // Report all already known devices
      Collection<Device> lst = upnpService.getRegistry().getDevices();
      for (Device device : lst) {
        registryListener.deviceAdded(upnpService.getRegistry(), device);
      }
      // Search asynchronously for content directory devices
      upnpService.getControlPoint().search(new UDAServiceTypeHeader(new UDAServiceType("ContentDirectory")));
    }

    public void onServiceDisconnected(ComponentName className) {
      upnpService = null;
    }
  };

  BrowseRegistryListener registryListener = new BrowseRegistryListener();

  private boolean serviceBound;

  /**
   * Records the first remote device and the first local device seen; the other callbacks only
   * build strings. remoteDeviceAdded accepts any remote device, not only ones that offer
   * ContentDirectory.
   */
  public class BrowseRegistryListener extends DefaultRegistryListener {

    @Override
    public void remoteDeviceDiscoveryStarted(final Registry registry,final RemoteDevice device) {
      String m = "Discovery started: " + device.getDisplayString();
    }

    @Override
    public void remoteDeviceDiscoveryFailed(final Registry registry, final RemoteDevice device, final Exception ex) {
      String m = "Discovery failed: " + device.getDisplayString() + " => " + ex;
    }

    @Override
    public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
      String m = "Remote device available: " + device.getDisplayString();
      if (rDevice == null) {
        rDevice = device;
      }
    }

    @Override
    public void remoteDeviceUpdated(final Registry registry, final RemoteDevice device) {}

    @Override
    public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {
      String m = "Remote device removed: " + device.getDisplayString();
    }

    @Override
    public void localDeviceAdded(final Registry registry, final LocalDevice device) {
      String m = "Local device added: " + device.getDisplayString();
      if (lDevice == null) {
        lDevice = device;
      }
    }

    @Override
    public void localDeviceRemoved(final Registry registry, final LocalDevice device) {
      String m = "Local device removed: " + device.getDisplayString();
    }

    @Override
    public void beforeShutdown(final Registry registry) {
      String m = "Before shutdown, the registry has devices: " + registry.getDevices().size();
    }

    @Override
    public void afterShutdown() {
    }
  }

  /**
   * Routes Cling's java.util.logging output through FixedAndroidLogHandler and limits Cling's own
   * logger to SEVERE. bindService returns at once, and upnpService arrives later in
   * onServiceConnected, which is why connect waits afterward. serviceBound records whether the
   * bind was accepted, so close knows whether to unbind.
   */
  private void setupService() {

    // Fix the logging integration between java.util.logging and Android internal logging
    LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
    try {
      Logger.getLogger("org.fourthline.cling").setLevel(Level.SEVERE);
    } catch (Exception ex) {
    }

    serviceBound = context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * unbindService throws IllegalArgumentException if the connection is not bound. close only calls
   * this while the connection is bound.
   */
  private void shutdownService() {
    // upnpService is null if the connection never arrived or was lost, and then there is no
    // registry to detach the listener from.
    if (upnpService != null) {
      upnpService.getRegistry().removeListener(registryListener);
    }
    // This will stop the UPnP service if nobody else is bound to it
    context.unbindService(serviceConnection);
  }
}
