/*
 * Configures and launches the print.io print flow for this app's photos. A static PIOConfig is
 * built on first construction and then reused. Each doPrint call writes the host activity, image
 * URIs and photo sources into that config before handing it to PIO.setConfig and PIO.start, so
 * values set by one call stay until a later call overwrites them. printStatus instead builds a
 * fresh config with the same base settings and only the phone's own photos. KeenaiGATracker sends
 * the flow's screen and action events to the app's mixPanel tracker.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseMediaViewActivity;
import com.syverio.android.mobi.components.PreselectedPhotoSourceNavigator;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO;
import print.io.PIOConfig;
import print.io.PIOException;
import print.io.analytics.ActionEvent;
import print.io.analytics.AnalyticsTracker;
import print.io.analytics.ItemEvent;
import print.io.analytics.ScreenViewEvent;
import print.io.analytics.TransactionEvent;
import print.io.analytics.impl.GoogleAnalyticsTracker;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;
import print.io.piopublic.Screen;
import print.io.piopublic.SideMenuButton;
import print.io.piopublic.SingleOptionStepStrategy;

public class GootenPrinting {
    public static final String TAG = "GootenPrinting";
    private Context context;
    public static PIOConfig gootenPrintConfig;

    /**
     * Creates a new object on every call. Only the static config is shared, and the first
     * construction fills it.
     */
    public static synchronized GootenPrinting getInstance(Context context) {
        return new GootenPrinting(context);
    }

    public GootenPrinting(Context context) {
        this.context = context;

        setupPrinting();
    }

    /**
     * Being synchronized and checking for null means concurrent first constructions create and
     * fill the shared config once.
     */
    private static synchronized void setupPrinting() {
        if (gootenPrintConfig == null) {
            gootenPrintConfig = new PIOConfig();

            setupPrinting(gootenPrintConfig);
        }

    }

    /**
     * Applies the settings common to every print config: recipe, product filtering, crop and
     * auto-arrange behaviour, the vendor logo on each listed screen, the analytics tracker and the
     * side menu. It runs for both the shared config and the one printStatus creates, so a change
     * here affects both flows.
     */
    private static synchronized void setupPrinting(PIOConfig gootenPrintConfig) {
        String SYVERIO_RECIPE_ID = "YOUR_RECIPE_ID";

        gootenPrintConfig.setRecipeID(SYVERIO_RECIPE_ID);
        gootenPrintConfig.setAllProductsAndVariants(false);
        gootenPrintConfig.setSupportEmail("printing@vendor.example");

        gootenPrintConfig.setHideComingSoonProducts(true);

        gootenPrintConfig.setHideCategorySearchBar(true);
        gootenPrintConfig.setProductsBottomBarVisibility(false);
        gootenPrintConfig.setFeaturedProducts(new ArrayList<String>());

        gootenPrintConfig.setSingleOptionStepStrategy(SingleOptionStepStrategy.PRESELECT);

        gootenPrintConfig.setAutoArrange(true);
        gootenPrintConfig.setUpCropScreen(true, true, false);

        // Title Bar Vendor Logo
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.PRODUCTS, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.PRODUCT_DETAILS, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.PRODUCT_OPTIONS, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.SELECT_PHOTOS, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.SHOPPING_CART, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.ORDER_COMPLETED, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.CUSTOMIZE_PHOTOBOOK_PRODUCT, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.CUSTOMIZE_PRODUCT, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.CUSTOMIZE_LIST_PRODUCT, R.drawable.sm_keenai);
        gootenPrintConfig.setTitleBarVendorLogoOnScreen(Screen.PAYMENT, R.drawable.sm_keenai);

        AnalyticsTracker tracker;

        if (SyveRioAndroid.debugMode) {
            tracker = new GoogleAnalyticsTracker("UA-DEBUG-TRACKING-ID");
        } else {
            tracker = new GoogleAnalyticsTracker("UA-TRACKING-ID");
        }
        // Events from the print flow go to KeenaiGATracker, defined below, which forwards them to
        // mixPanel.
        gootenPrintConfig.setAnalyticsTracker(new KeenaiGATracker());

        gootenPrintConfig.setVisibleSideMenuButtons(Arrays.asList(SideMenuButton.EXIT,
                                                                  SideMenuButton.HOW_IT_WORKS,
                                                                  SideMenuButton.PAST_ORDERS,
                                                                  SideMenuButton.CONTACT_US,
                                                                  SideMenuButton.QUALITY_GUARANTEE));

    }

	public void doPrint(Activity activity, String clz, List<String> urlList, List<PhotoSource> sources) {
        gootenPrintConfig.setHostAppActivity(clz);
		gootenPrintConfig.setImageUris(urlList);
        gootenPrintConfig.setPhotoSources(sources);
        // Clearing the default source undoes one left behind by the media-library doPrint, which
        // writes to the same shared config.
        gootenPrintConfig.setDefaultPhotoSource(null);

		try 	{
            PIO.setConfig(activity, gootenPrintConfig);
            PIO.start(activity);
		} catch (PIOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Starts the flow from the stored context with a config of its own, so the shared config's
     * host activity, image URIs and sources are left as they were. The side menu here has no EXIT
     * button.
     */
    public void printStatus(boolean exclusive) {
        // setup Gooten printing with custom photo sources
        PIOConfig gootenStatusConfig = new PIOConfig();

        setupPrinting(gootenStatusConfig);

        List<PhotoSource> photoSources = Arrays.asList(new PhotoSource[]{new PhonePhotoSource()});

        gootenStatusConfig.setPhotoSources(photoSources);

        try 	{
            gootenStatusConfig.setVisibleSideMenuButtons(Arrays.asList(SideMenuButton.HOW_IT_WORKS,
                                                                      SideMenuButton.PAST_ORDERS,
                                                                      SideMenuButton.CONTACT_US,
                                                                      SideMenuButton.QUALITY_GUARANTEE));
            PIO.setConfig(context, gootenStatusConfig);
            PIO.start(context);
        } catch (PIOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns media-library ids into photos for a preselected source, puts that source first in the
     * list and makes it the default, then starts the flow with the shared config.
     */
    public void doPrint(Activity activity, String clz, MediaLibrary mediaLib, List<Long> ids, List<String> urls, List<PhotoSource> sources) {
        gootenPrintConfig.setHostAppActivity(clz);
        gootenPrintConfig.setImageUris(urls);

        ArrayList<KeenaiPhoto> photos = new ArrayList<KeenaiPhoto>();
        try {
            KeenaiPhoto myPhoto = null;
            MediaItem item;

            // An id that fails either lookup is logged and skipped, so the result can hold fewer
            // photos than ids.
            for (Long id : ids) {
                item = mediaLib.getMediaItem(id.longValue());
                if (item == null) {
                    Log.e(TAG, "Invalid media item: " + id);
                    continue;
                }
                // The second lookup fetches the item by its signature, and the rest of the loop
                // uses that item rather than the one found by id.
                item = mediaLib.getMediaItem(item.getSignature());
                if (item == null) {
                    Log.e(TAG, "Invalid media item: " + id);
                    continue;
                }
                myPhoto = null;
                // Items with ids above 2,000,000,000 take the URL branch, with the preview taken
                // from the thumbnail or else the alt file. Other items need a cached original file
                // and take the preview from the thumbnail, alt or device-resolution file, in that
                // order. Both branches pass the full item size as the rectangle; for example, a
                // 4000x3000 item gives Rect(0, 0, 4000, 3000).
                if (item.getId() > 2000000000L) {
                    String url = BaseMediaViewActivity.getOriginalUrl(id, item.getSignature());

                    if (item.isThumbnailCached()) {
                        myPhoto = new KeenaiPhoto(url,
                                                  item.getThumbnailFile(),
                                                  new Rect(0, 0, item.getWidth(), item.getHeight()));
                    } else if (item.isAltCached()) {
                        myPhoto = new KeenaiPhoto(url,
                                                  item.getAltFile(),
                                                  new Rect(0, 0, item.getWidth(), item.getHeight()));

                    }

                } else  {
                    if (!item.isOriginalCached()) {
                        Log.e(TAG, "Local media item missing: " + id);
                        continue;
                    }
                    if (item.isThumbnailCached()) {
                        myPhoto = new KeenaiPhoto(item.getOriginalFile(),
                                                  item.getThumbnailFile(),
                                                  new Rect(0, 0, item.getWidth(), item.getHeight()));
                    } else if (item.isAltCached()) {
                        myPhoto = new KeenaiPhoto(item.getOriginalFile(),
                                                  item.getAltFile(),
                                                  new Rect(0, 0, item.getWidth(), item.getHeight()));
                    } else if (item.isDeviceResCached()) {
                        myPhoto = new KeenaiPhoto(item.getOriginalFile(),
                                                  item.getDeviceResFile(),
                                                  new Rect(0, 0, item.getWidth(), item.getHeight()));

                    } else {
                        continue;
                    }

                }
                // remote item without any cached preview
                if (myPhoto == null) {
                    continue;
                }
                String s = "Add photo: " + myPhoto.toString();

                photos.add(myPhoto);
            }
        } catch (Exception me) {
            me.printStackTrace();
        }

        ArrayList<PhotoSource> newSourceList = new ArrayList<PhotoSource>();

        MyPreselectedPhotoSource mySource = new MyPreselectedPhotoSource(photos);
        newSourceList.add(mySource);
        // The caller's sources follow the preselected one, in their original order.
        for (PhotoSource ps : sources) {
            newSourceList.add(ps);
        }

        gootenPrintConfig.setPhotoSources(newSourceList);
        gootenPrintConfig.setDefaultPhotoSource(mySource);

        try 	{
            PIO.setConfig(activity, gootenPrintConfig);
            PIO.start(activity);
        } catch (PIOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the collected photos to a PreselectedPhotoSourceNavigator when the print flow asks
     * this source for a navigator.
     */
    class MyPreselectedPhotoSource extends PreselectedPhotoSource {
        List<KeenaiPhoto> photos;
        public MyPreselectedPhotoSource(List<KeenaiPhoto> photos) { super(); this.photos = photos; }

        @Override
        public PhotoSourceNavigator<PreselectedPhotoSource>
        createPhotoSourceNavigator(PhotoSourceNavigatorHolder photoSourceNavigatorHolder) {
            // A source built with a null list fails here rather than inside the navigator.
            if (photos == null) {
                throw new IllegalArgumentException("Photo list has not been set");
            }
            return new PreselectedPhotoSourceNavigator(this, photoSourceNavigatorHolder, photos);
        }
    }

    /**
     * Forwards screen views and actions from the print flow to mixPanel and ignores transactions
     * and items.
     */
    public static class KeenaiGATracker implements AnalyticsTracker {

        @Override
        public void trackTransaction(Context context, TransactionEvent transactionEvent) {

        }

        @Override
        public void trackItem(Context context, ItemEvent itemEvent) {

        }

        @Override
        public void trackScreen(Context context, ScreenViewEvent screenViewEvent) {
            // track screen view by its name
            if (screenViewEvent.getScreenName() != null) {
                SyveRioAndroid.mixPanel.track(screenViewEvent.getScreenName(), null);
            }
        }

        @Override
        public void trackAction(Context context, ActionEvent actionEvent) {
            // Each action becomes a mixPanel event named by its category, with the action under
            // "type". If building the properties fails, the event is still sent with null
            // properties.
            JSONObject props = new JSONObject();
            try {
                props.put("type", actionEvent.getAction());
            } catch (JSONException e) {
                e.printStackTrace();
                props = null;
            }

            SyveRioAndroid.mixPanel.track(actionEvent.getCategory(), props);
        }
    }
}
