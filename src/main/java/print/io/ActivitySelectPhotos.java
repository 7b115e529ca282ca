package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.piopublic.Dimension;
import print.io.piopublic.PhotoData;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.view.TextViewFontLight;
import print.io.view.TextViewNoOverlap;

/**
 * Screen where the user picks a photo source and photos for one product. It resolves the product,
 * variant and build options from a cart item or the web API, caps the selection count and passes
 * the chosen photos on to the product's customization screen.
 */
@SuppressLint("NewApi")
public class ActivitySelectPhotos extends ActivitySideMenu {
  static final AppLogger log = new AppLogger(ActivitySelectPhotos.class);

  /**
   * The view that contains the preview of the selected photo source.
   */
  private RelativeLayout fPreviewContainer;
  
  /**
   *  Contains the text that will show when no photos are available.
   */
  private TextView fEmptyText;

  /**
   * Shows the number of photos currently selected. 
   */
  private TextViewFontLight fImageCountText;

  /**
   * A button that is either "Select All" or "Deselect All".
   */
  private TextView fSelectAllButton;

  /**
   * Holds a reference to the currently selected photo source view.
   */
  private View fSelectedView;

  /**
   * Holds a reference to the photo source that should be selected
   * when we return to this state.
   */
  private PhotoSource fDefaultPhotoSource;
  
  /**
   * Holds a reference to the photo source which needs authorization.
   */
  private PhotoSource fPendingPhotoSource;

    /**
     * Holds a reference to the currently selected photo source.
     */
    private PhotoSource fCurrentPhotoSource;
  
  /**
   * The selected product type in this state.
   */
  private ProductType fProductType;

  /**
   * The selected cart item belonging to this state if provided.
   * When a user wants to modify photos of already added item.
   */
  private CartItem fCartItem;

  /**
   * The maximum number of underlying photos that can be associated
   * with the current photo selection.
   */
  private int fMaxImages;

  /**
   * An ordered list of photos selected during the active session.
   */
  private List<GenericPhoto> fSelectedPhotos;

  /**
   * A list of initially selected photos.
   */
  private List<GenericPhoto> fInitialPhotos;

  /**
   * A map of source IDs to views.
   */
  private AbstractMap<Integer, View> fViewsBySourceId;
  
  /**
   * A handle to the currently active navigator if any is active.
   */
  private PhotoSourceNavigator<?> fNavigator;

  /**
   * A bridge that allows protected methods in this class
   * to be used by navigators.
   */
  private PhotoSourceNavigatorHolder fNavigatorHolder;

  /**
   * True when data fetched from the web API; otherwise false to get it first.
   */
  boolean fDataFetched;

  /**
   * Fetched product information from the web API.
   */
  Product fProduct;

  /**
   * Fetched variant for this product.
   */
  ProductVariant fProductVariant;

  /**
   * Fetched build options for this product.
   */
  List<ProductBuildOption> fBuildOptions;

  /**
   * The callback to handle batch response, available for cancellation.
   */
  BatchCallback fBatchCallback;

  /**
   * Contains information of all custom fields,
   * product specifics and users preference about the product.
   */
  private CustomizeProduct fCustomizeProduct;

  /**
   * Converts the given photos into a bundle.
   * The key is the image's URL.
   *
   * @param iPhotos Photos to convert.
   * @return The photos organized in the form of a bundle.
   */
  private Bundle buildPhotoBundle(List<GenericPhoto> iPhotos) {
    Bundle bundle = new Bundle();
    for (GenericPhoto photo : iPhotos) {
      // Keyed by image URL, so photos sharing a URL collapse into one entry, the last one winning.
      bundle.putParcelable(photo.getImageUrl(), photo);
    }
    return bundle;
  }

  /**
   * Sets the selected photo source view, updating the UI as necessary.
   *
   * @param iSelectedView  Selected item view of a grid of photo sources.
   */
  private void setSelectedView(View iSelectedView) {
    // The current view is disabled so tapping the active source again does nothing. The previous
    // one is re-enabled. iSelectedView must not be null.
    if (fSelectedView != null) {
      fSelectedView.setSelected(false);
      fSelectedView.setEnabled(true);
    }
    fSelectedView = iSelectedView;
    fSelectedView.setSelected(true);
    fSelectedView.setEnabled(false);
  }
  
  /**
   * Binds the given dummy view to the given photo source,
   * attaching an event handler to it which will show the
   * photo source's navigation UI when touched.
   *
   * @param iView A dummy view to be populated with photo source information.
   * @param iPhotoSource Selected photo source.
   */
  private void bindPhotoSourceView(View iView, final PhotoSource iPhotoSource) {
    ImageView imageviewIcon = (ImageView)iView.findViewById(R.id.imageview_photo_icon);
    TextViewNoOverlap textviewText = (TextViewNoOverlap)iView.findViewById(R.id.textview_photo_text);
    // Zero width with weight 1 gives every source in a row an equal share of the row.
    iView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
  	imageviewIcon.setImageDrawable(iPhotoSource.getSelectImagesIcon(this));
    textviewText.setText(iPhotoSource.getName(this));
    textviewText.fitText();
    iView.setTag(iPhotoSource);
    iView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View iView) {
        PhotoSource photoSource = (PhotoSource)iView.getTag();
        selectPhotoSource(photoSource);
        trackEvent("Photosource:" + photoSource.getName(ActivitySelectPhotos.this));
      }
      
    });
  }
  
  /**
   * Displays the navigator associated with the given photo source.
   * If the navigator is already showing, it will not be re-used;
   * rather, the old navigator will be abandoned and a new one will
   * take its place.
   *
   * @param iPhotoSource Selected photo source.
   */
  private void selectPhotoSource(final PhotoSource iPhotoSource) {
    // Any pending source is dropped first, so a null argument only clears it.
    fPendingPhotoSource = null;
    if (iPhotoSource != null) {
      setScrollVisible(false);
      showEmptyMessage(false);

      if (fNavigator != null) {
        // Stops the old navigator's load before a new navigator takes over the preview.
        fNavigator.abortCurrentLoad();
      }

      if (iPhotoSource.isAuthorized(this)) {
        fCurrentPhotoSource = iPhotoSource;
        fNavigator = iPhotoSource.createPhotoSourceNavigator(fNavigatorHolder);
        fSelectAllButton.setVisibility(View.GONE);
        setSelectedView(fViewsBySourceId.get(iPhotoSource.getServiceId()));
        fPreviewContainer.removeAllViews();
        fNavigator.showPreview(fPreviewContainer);
      } else {
        // Kept so a successful authorization result (request 49160) can select this source again.
        fPendingPhotoSource = iPhotoSource;
        iPhotoSource.login(this, new PhotoSource.AuthorizationCompleteCallback() {

          @Override
          public void call(final boolean iAuthorized, final boolean iLoginAttempted, final String iMessage) {
            runOnUi(new Runnable() {

              @Override
              public void run() {
                // When authorized, only the empty message of the navigator already showing is
                // refreshed. The new source is shown through onActivityResult.
                if (iAuthorized) {
                  if (fNavigator != null) {
                    showEmptyMessage(!fNavigator.hasPrintableMedia());
                  }
                } else if (iLoginAttempted) {
                  // A login that was attempted but not authorized still opens this source's
                  // navigator.
                  fCurrentPhotoSource = iPhotoSource;
                  fNavigator = iPhotoSource.createPhotoSourceNavigator(fNavigatorHolder);
                  fSelectAllButton.setVisibility(View.GONE);
                  setSelectedView(fViewsBySourceId.get(iPhotoSource.getServiceId()));
                  fPreviewContainer.removeAllViews();
                  fNavigator.showPreview(fPreviewContainer);
                } else {
                  if (fNavigator != null) {
                    showEmptyMessage(!fNavigator.hasPrintableMedia());
                  }
                  DialogHelper.showMessage(ActivitySelectPhotos.this, getString(
                      R.string.failed_to_login_to_photo_source,
                      iPhotoSource.getName(ActivitySelectPhotos.this)));
                }
              }
              
            });
          }
         
        });
      }
    }    
  }

  /**
   * Init all product dependent data, like max images, products etc
   */
  final void initProduct(boolean iFetched) {
    // With no cart item, fProduct must already be set.
    int productId1 = 0;
    if (fCartItem != null) {
      fProduct = fCartItem.getProduct();
      productId1 = fCartItem.getProductId();
      fProductVariant = fCartItem.getProductVariant();
    } else {
      productId1 = fProduct.getId();
    }

    fProductType = ProductTypes.findProductType(getConfig(), productId1);
    // The customization is rebuilt only after a fresh fetch or when none exists. Otherwise the
    // existing one, with the user's choices, is kept.
    if (iFetched || fCustomizeProduct == null) {
      if (fCartItem != null) {
        fCustomizeProduct = fCartItem.getCustomizeProduct();
      } else {
        fCustomizeProduct = ProductTypes.buildCustomizeProduct(fProductType, fProductVariant, fBuildOptions, getIntent()
          .getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"), getIntent().getIntExtra("PRODUCT_COASTERS_TYPE",
          1));
      }
    }
    // -1 means no override. Any other value, including 0, is used as the cap unchanged.
    int maxImageOverrideValue = getIntent().getIntExtra("MAX_NUMBER_OF_IMAGES_OVERRIDE", -1);
    if (maxImageOverrideValue == -1) {
      Screen screen = ProductTypes.getScreen(fProductType);
      if (ProductTypes.isCoaster(fProductType)) {
        int productType = fCartItem != null ? fCartItem.getProductType() 
            : getIntent().getIntExtra("PRODUCT_COASTERS_TYPE", 1);
        // Coaster type 4 allows the product's full image count. Every other coaster type,
        // including the default 1, allows one photo.
        switch (productType) {
        case 4:
          fMaxImages = ProductTypes.getMaxImageCount(fProductType);
          break;
        default:
          fMaxImages = 1;
          break;
        }
      } else if (Screen.CUSTOMIZE_PRODUCT == screen || Screen.CUSTOMIZE_PHOTOBOOK_PRODUCT == screen) {
        // Customize screens take one photo per image layer.
        fMaxImages = fCustomizeProduct.getTotalImageLayersCount();
      } else {
        fMaxImages = fProductVariant.getMaxImages();
      }
    } else {
      fMaxImages = maxImageOverrideValue;
    }
    // fMaxImages must be set before the label is updated and before the navigator refreshes its
    // selection state.
    updateCountLabel();
    selectDefaultPhotoSource();
    if (fNavigator != null) {
      fNavigator.updateSelectedPhotos();
    }
    AppUtils.runAsync(new ProductRefreshTask(this));
  }

  /**
   * Sets the visibility of the tab views.
   *
   * @param iVisible Set visible when true.
   */
  private void setScrollVisible(boolean iVisible) {
    AppUtils.setViewsVisible(iVisible, findViewById(R.id.scrollview_select_photos_from));
  }
  
  /**
   * Shows or hides the empty photos text.
   *
   * @param iVisible Set visible when true.
   */
  private void showEmptyMessage(boolean iVisible) {
    if (iVisible) {
      fEmptyText.setText(R.string.no_printable_media);
      fEmptyText.setVisibility(View.VISIBLE);
    } else {
      fEmptyText.setVisibility(View.GONE);
    }
  }

  /**
   * Initializes the product from the cart item or already fetched data,
   * otherwise fetches product, variant and build options from the API first.
   */
  private void fetchProductData() {
    // Fetched data is reused only while the variant SKU still matches the intent. A missing SKU
    // extra makes equalsIgnoreCase(null) false, which forces a refetch unless a cart item supplies
    // the data.
    if (fDataFetched && fProductVariant != null && fProductVariant.getSku()
        .equalsIgnoreCase(getIntent().getStringExtra("PRODUCT_VARIANT_SKU"))) {
      initProduct(false);
    } else if (fCartItem != null) {
      initProduct(false);
    } else {
      AppUtils.runAsync(new Runnable() {
        int productId;
        String variantSku;

        @Override
        public void run() {
          showProgressDialog();
          // Cancels any earlier batch so its callbacks cannot overwrite this fetch.
          AppUtils.cancel(fBatchCallback);
          if (!isNetworkAvailable()) {
            dismissProgressDialog();
            if (isInForeground()) {
              DialogHelper.showErrorDialog(ActivitySelectPhotos.this);
            }
          } else {
            boolean skipped = getIntent().getBooleanExtra("PRODUCT_OPTIONS_SKIPPED", false);
            productId = getIntent().getIntExtra("PRODUCT_ID", -1);
            if (productId == -1) {
              log.error("Product ID must be defined for this activity.");
              ActivitySelectPhotos.this.finish();
              return;
            }
            variantSku = getIntent().getStringExtra("PRODUCT_VARIANT_SKU");
            // Fetching needs either skipped options or a variant SKU. Otherwise the screen
            // finishes.
            if (skipped || !StringUtils.isBlank(variantSku)) {
              fBatchCallback = new BatchCallback(ActivitySelectPhotos.this) {
                  @Override
                  public void onFetchSuccess() {
                    // Product, variant and a non-empty build option list are all required. An
                    // empty option list counts as a failed fetch.
                    if (fProduct == null || fProductVariant == null || AppUtils.isEmpty(fBuildOptions)) {
                      DialogHelper.showErrorDialog(ActivitySelectPhotos.this);
                      log.error("Something was not fetched by batch API call.");
                      return;
                    }
                    log.info("Data fetched successfully.");
                    fDataFetched = true;
                    initProduct(true);
                  }

                  @Override
                  public void onFetchFailure() {
                    ActivitySelectPhotos.this.finish();
                  }
                };

                ApiClient.fetchProducts(fBatchCallback, ActivitySelectPhotos.this, new ResponseCallback<ProductsResponse>() {
                  @Override
                  public void onSuccess(ProductsResponse iResponse) {
                    fProduct = Product.findById(iResponse.getProducts(), productId);
                  }
                });

                ApiClient.fetchProductVariants(productId, fBatchCallback, ActivitySelectPhotos.this, new ResponseCallback<ProductVariantsResponse>() {
                  @Override
                  public void onSuccess(ProductVariantsResponse iResponse) {
                    // An empty variant list leaves fProductVariant unchanged. Without a SKU the
                    // first variant is used.
                    if (!iResponse.getProductVariants().isEmpty()) {
                      if (StringUtils.isNotBlank(variantSku)) {
                        fProductVariant = ProductVariant.findBySku(iResponse.getProductVariants(), variantSku);
                      } else {
                        fProductVariant = iResponse.getProductVariants().get(0);
                      }
                      if (fProductVariant != null) {
                        // Build info depends on the resolved variant SKU, so it is requested only
                        // from the variant response.
                        ApiClient.fetchBuildInfo(fProductVariant.getSku(), fBatchCallback, ActivitySelectPhotos.this, new ResponseCallback<ProductBuildInfoResponse>() {
                          @Override
                          public void onSuccess(ProductBuildInfoResponse iResponse) {
                            fBuildOptions = iResponse.getOptions();
                          }
                        });
                      }
                    }

                  }
                });

                fBatchCallback.start();
                dismissProgressDialog();
              } else {
                log.error("Product variant SKU must be defined.");
                ActivitySelectPhotos.this.finish();
              }
            }
          }
        });
    }
  };

  
  /**
   * Displays the given default photo source, if we have one buffered.
   */
  private void selectDefaultPhotoSource() {
    if (fDefaultPhotoSource != null) {
      selectPhotoSource(fDefaultPhotoSource);
      // Cleared so the default source is shown once per creation, not on every initProduct call.
      fDefaultPhotoSource = null;
    }
  }

  /**
   * Returns true if our target product's photo count is fixed,
   * i.e., the user must pick a predetermined number of photos.
   *
   * @return True if using fixed photo count.
   */
  private boolean usesFixedPhotoCount() {
    // && binds tighter than ||, so the fMaxImages != 1 test applies only to coasters; the four
    // named types are always fixed.
    return (fProductType == ProductType.THICK_PRINTS)
        || (fProductType == ProductType.MAGNETGRAM)
        || (fProductType == ProductType.MINIBOOKS)
        || (fProductType == ProductType.TINYBOOKS)
        || (ProductTypes.isCoaster(fProductType)) && (fMaxImages != 1);
  }
 
  /**
   * Updates the count label with the number of photos selected.
   */
  private void updateCountLabel() {
    if (fProductType != null) {
      String imagesString = "";
      if (fProductType == ProductType.METAL_MAGNETS 
          || fProductType == ProductType.PRINTS
          || fProductType == ProductType.PROFESSIONAL_PRINTS) {
        // Here the label shows only the count, e.g. "3".
        imagesString = getResources().getQuantityString(R.plurals.Images, fSelectedPhotos.size(),
            fSelectedPhotos.size());
      } else {
        // Other products show selected/max, e.g. 3 of 10 gives "3/10", with the plural form chosen
        // by the maximum.
        imagesString = getResources().getQuantityString(R.plurals.Images, fMaxImages, fSelectedPhotos.size() + "/"
            + fMaxImages);
      }
      fImageCountText.setText(imagesString);
    }
  }

  @Override
  public String getScreenName() {
    return "Select Photos";
  }

  /**
   * Proceeds to the next screen for customization with the selected photos.
   *
   * @param removeSaved True to clear the saved photos instead of saving the current selection.
   */
    public void proceedWithPhotos(boolean removeSaved) {
        if (!fSelectedPhotos.isEmpty()) {
            Intent intent = null;
            if (ProductTypes.isCoaster(fProductType)) {
                // A coaster type other than 4 or 1 leaves intent null, and nothing happens.
                int productType = fCartItem != null ? fCartItem.getProductType() : getIntent().getIntExtra(
                    "PRODUCT_COASTERS_TYPE", 1);
                switch (productType) {
                case 4:
                    intent = new Intent(this, ActivityCustomizeList.class);
                    break;
                case 1:
                    intent = new Intent(this, ActivityCustomizeProduct.class);
                    break;
                }
            } else {
                intent = new Intent(this, ProductTypes.getScreen(fProductType).getScreenClass(getConfig()
                    .getProductDetailsScreenVersion()));
            }
            if (intent != null) {
                // Add flags
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Pass extras from intent
                intent.putExtras(getIntent());
                // All incoming extras are forwarded, then the product ID and SKU are overwritten
                // with the resolved values.
                intent.putExtra("PRODUCT_ID", fProduct.getId());
                intent.putExtra("PRODUCT_VARIANT_SKU", fProductVariant.getSku());

                // Save selected photos (for future calls)
                if (!removeSaved) {
                    AppUtils.saveSelectedPhotos(this, buildPhotoBundle(fSelectedPhotos));
                } else {
                    AppUtils.clearSavedPhotos(this);
                }

                // Once forwarded, this screen no longer behaves as the add-more flow on back or
                // resume.
                getIntent().removeExtra("ADD_MORE_PHOTOS");

                // Finally start Activity.
                startActivityForResult(intent, 49153);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                // When editing a cart item, this screen leaves the back stack.
                if (fCartItem != null) {
                    this.finish();
                }
            }
        } else {
            Toast.makeText(ActivitySelectPhotos.this, getString(R.string.please_select_at_least_one_image),
                Toast.LENGTH_SHORT).show();
        }
    }

  /**
   * When navigating away from the current navigator,
   * give the navigator a chance to handle the back event
   * before allowing this activity to do the same.
   *
   */
  @Override
  protected void onUpNavigation() {
    if ((fNavigator == null) || (!fNavigator.onNavigateBack())) {
      super.onUpNavigation();
    }
  }

  @Override
  public void onActivityResult(int iRequestCode, int iResultCode, Intent iData) {
    super.onActivityResult(iRequestCode, iResultCode, iData);
    // 49153 is the request code used by proceedWithPhotos. 49160 is an authorization result, and
    // on success the pending source is selected again.
    if (iRequestCode == 49153) {
      // If the next screen finished with RESULT_OK, finish this and return RESULT_OK
      if (iResultCode == RESULT_OK) {
        this.setResult(RESULT_OK);
        this.finish();
      }
    } else if (iRequestCode == 49160) {
      // If authorization was successful, we can show the
      // navigator immediately (otherwise nothing happens)
      if (iResultCode == RESULT_OK) {
        selectPhotoSource(fPendingPhotoSource);
      }
    }
  }

  /**
   * When navigating away from the current navigator,
   * give the navigator a chance to handle the back event
   * before allowing this activity to do the same.
   */
  @Override
  public void onBackPressed() {
    // Only if the navigator is unable to navigate back.
    if ((fNavigator == null) || (!fNavigator.onNavigateBack())) {
      // When editing a cart item or adding more photos, back proceeds with the current selection
      // and clears the saved photos instead of leaving.
      if (fCartItem != null || getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false)) {
        // Proceed with photos
        proceedWithPhotos(true);
      } else {
        // Go back to previous activity
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
    }
  }
  
  /**
   * Called when the back button is tapped.
   *
   * @param iView Back button as a view.
   */
  public void onClickBack(View iView) {
    onBackPressed();
  }
  
  /**
   * Called when the help button is tapped.
   *
   * @param iView Help button as a view.
   */
  public void onClickHelp(View iView) {
    String helpTitle = getString(R.string.select_photos_title);
    String helpText = "";
    if (fProductType == ProductType.CANVAS_WRAPS) {
      helpText = getString(R.string.help_select_photos_canvas);
    } else if (fProductType == ProductType.METAL_MAGNETS) {
      helpText = getString(R.string.help_select_photos_metal_magnets);
    } else if (fProductType == ProductType.TINYBOOKS
        || fProductType == ProductType.MINIBOOKS
        || fProductType == ProductType.MAGNETGRAM
        || fProductType == ProductType.MOUSEPADS
        || ProductTypes.isCoaster(fProductType)
        || fProductType == ProductType.FLAT_CARDS
        || fProductType == ProductType.WALL_CALENDARS
        || fProductType == ProductType.THICK_PRINTS) {
      helpText = getString(R.string.help_select_photos_general, fProduct.getName());
    } else {
      helpText = getString(R.string.help_select_photos_general_2, fProduct.getName(), fProduct.getName(), fProduct.getName());
    }
    DialogHelper.showHelpDialog(this, helpText, helpTitle);
  }
  
  /**
   * Called when the user presses next.
   *
   * @param iView Button that was pressed.
   */
  public void onClickNext(View iView) {
    boolean canProceed = true;
    Screen screen = ProductTypes.getScreen(fProductType);
    // A shortfall asks for confirmation only on customize screens and coasters. Other products go
    // on directly.
    if (fSelectedPhotos.size() < fMaxImages) {
      if (screen == Screen.CUSTOMIZE_PRODUCT
          || screen == Screen.CUSTOMIZE_PHOTOBOOK_PRODUCT
          || ProductTypes.isCoaster(fProductType)) {
        // Show dialog confirming if user is ok finish selection with
        // fewer photos user then maximum.
        canProceed = false;
        Resources res = getResources();
        String constantNumUserImages = res.getQuantityString(R.plurals.images, fSelectedPhotos.size(),
            fSelectedPhotos.size());
        String constantNumProdImages = res.getQuantityString(R.plurals.images, fMaxImages, fMaxImages);
        String lessPhotosText = getString(R.string.less_photos, constantNumUserImages, constantNumProdImages);
        String continueText = getString(R.string.continue_with, constantNumUserImages);
        DialogHelper.showConfirmDialog(this, Html.fromHtml(lessPhotosText), continueText, new DialogListeners.ConfirmCallback() {
          @Override
          public void onConfirm(ConfirmDialog dialog, boolean ok) {
            if (ok) {
              proceedWithPhotos(false);
            }
          }
        });
      }
    }
    if (canProceed) {
      proceedWithPhotos(false);
    }
  }

  /**
   * Called when the button used to select/deselect all photos
   * is tapped on the UI.
   *
   * @param iView Select or deselect all button view.
   */
  public void onClickSelectAllButton(View iView) {
    if (fNavigator != null) {
      fNavigator.selectionButtonOnClick();
    }
  }

  /**
   * Called when this state is created.
   *
   * @param iSavedInstanceState A collection of information from a previous session.
   */
  @Override
  public void onCreate(Bundle iSavedInstanceState) {
    int index;

    super.onCreate(iSavedInstanceState);

    setContentView(R.layout.activity_select_photos);

    fPreviewContainer = (RelativeLayout)findViewById(R.id.photosource_preview);
    fEmptyText = (TextView)findViewById(R.id.textview_empty);
    fImageCountText = (TextViewFontLight)findViewById(R.id.textview_pic_num);
    fSelectAllButton = (TextView)findViewById(R.id.textview_select_all_button);
    
    setScrollVisible(true);
    
    fViewsBySourceId = new LinkedHashMap<Integer, View>();

    List<PhotoSource> photoSources = getConfig().getPhotoSources();
    int totalCount = 0;
    int firstRowCount = 0;
    int secondRowCount = 0;

    //Bind each item in List
    if (AppUtils.isNonEmpty(photoSources)) {
      LinearLayout firstRow = (LinearLayout) findViewById(R.id.dummy_1);
      LinearLayout secondRow = (LinearLayout) findViewById(R.id.dummy_2);
      firstRow.removeAllViews();
      secondRow.removeAllViews();

      //Maximum 6 Items are supported as we have space only for it
      totalCount = photoSources.size() > 6 ? 6 : photoSources.size();

      // If we have more than 3 items, we should split them between rows.
      if (totalCount < 4) {
        secondRow.setVisibility(View.GONE);
      }

      // Row split: 1 to 3 all in the first row, 4 as 2+2, 5 as 3+2, 6 as 3+3.
      switch (totalCount) {
        case 1:
        case 2:
        case 3:
          firstRowCount = totalCount;
          secondRowCount = 0;
          break;
        case 4:
          firstRowCount = 2;
          secondRowCount = 2;
          break;
        case 5:
          firstRowCount = 3;
          secondRowCount = 2;
          break;
        default:
          firstRowCount = 3;
          secondRowCount = 3;
          break;
      }

      for (index = 0; index < firstRowCount; index++) {
        View container = layoutInflater.inflate(R.layout.item_photosource_name_and_icon, firstRow, false);
        bindPhotoSourceView(container, photoSources.get(index));
        firstRow.addView(container);
        // Keyed by service ID, so sources sharing an ID keep only the last view.
        fViewsBySourceId.put(photoSources.get(index).getServiceId(), container);
      }
      for (index = 0; index < secondRowCount; index++) {
        View container = layoutInflater.inflate(R.layout.item_photosource_name_and_icon, secondRow, false);
        bindPhotoSourceView(container, photoSources.get(index + firstRowCount));
        secondRow.addView(container);
        fViewsBySourceId.put(photoSources.get(index + firstRowCount).getServiceId(), container);
      }

      //Default Source is selected for the first time invoked when we enter the screen. Other than that if resume happens.
      fDefaultPhotoSource = getConfig().getDefaultPhotoSource();
    }

    // Keep track of the initially-selected photos (applies
    // only if this is the one and only the first time through).
    fInitialPhotos = new ArrayList<GenericPhoto>();
    if (AppUtils.isNonEmpty(getConfig().getImageUris())) {
      for (String imageUri : getConfig().getImageUris()) {
        if (StringUtils.isNotBlank(imageUri)) {
          // The index is the list size, so blank URIs leave no gap. "a", "", "b" gives indices 0
          // and 1.
          fInitialPhotos.add(new GenericPhoto(imageUri, imageUri, 0, 0, true,
              160, fInitialPhotos.size()));
        }
      }
    }

    fNavigatorHolder = new PhotoSourceNavigatorHolder() {
        Dimension requiredSize;
        
        @Override
        public void dismissProgressDialog() {
          ActivitySelectPhotos.this.dismissProgressDialog();
        }
        
        @Override
        public FragmentActivity getActivity() {
          return ActivitySelectPhotos.this;
        }

        @Override
        public List<PhotoData> getSelectedPhotos() {
          // Navigators get a copy, so their changes do not reach fSelectedPhotos.
          return new ArrayList<PhotoData>(fSelectedPhotos);
        }

        @Override
        public boolean hasResolutionWarning(int iWidth, int iHeight) {
          // The required size is computed on the first call and reused. A null minimum becomes
          // 0x0, which never triggers a warning.
          if (requiredSize == null) {
            requiredSize = fCustomizeProduct.getMinRequiredPhotoDimension();
            if (requiredSize == null) {
              requiredSize = new Dimension(0, 0);
            }
          }

          // A photo with unknown (zero or negative) width or height never gets a warning.
          if ((iWidth > 0) && (iHeight > 0)) {
            // List products compare the photo's sides regardless of orientation
            Screen screen = ProductTypes.getScreen(fProductType);
            if (screen == Screen.CUSTOMIZE_LIST_PRODUCT) {
              // List products ignore orientation. Required 1200x1800 against a 1800x1200 photo
              // gives max 1800 >= 1800 and min 1200 >= 1200, so no warning, where the direct
              // width/height check would warn.
              int 
              maxRequired = Math.max(requiredSize.getWidth(), requiredSize.getHeight()),
              minRequired = Math.min(requiredSize.getWidth(), requiredSize.getHeight()),
              maxSelected = Math.max(iWidth, iHeight),
              minSelected = Math.min(iWidth, iHeight);

              return (maxSelected < maxRequired) || (minSelected < minRequired);
            }
            
            return (iWidth < requiredSize.getWidth()) || (iHeight < requiredSize.getHeight());
          }
          
          return false;
        }

        @Override
        public boolean isMaxPhotosSelected() {
          if (usesFixedPhotoCount()) {
            return fSelectedPhotos.size() == fMaxImages;
          } else {
            // Products without a fixed count stop at 500. The == test relies on additions going
            // only through onPhotoSelected, which refuses once this is reached.
            return fSelectedPhotos.size() == 500;
          }
        }

        @Override
        public int onPhotoSelected(PhotoData iPhoto) {
          if (isMaxPhotosSelected() == false) {
            // The new photo's index is the list size before adding, and it is returned to the
            // navigator. -1 means the limit was reached and nothing was added.
            int index = fSelectedPhotos.size();
            int photoSourceServiceId = fCurrentPhotoSource.getServiceId();
            fSelectedPhotos.add(new GenericPhoto(iPhoto, photoSourceServiceId, index));
            updateCountLabel();
            return index;
          } else {
            Toast.makeText(ActivitySelectPhotos.this,
                R.string.max_image_count_exceed_thickprints_photo_select,
                Toast.LENGTH_SHORT).show();
            return -1;
          }
        }

        @Override
        public void onPhotoUnselected(String iImageUrl) {
          GenericPhoto photo = PhotoData.findByImageUrl(fSelectedPhotos, iImageUrl);
          if ((photo != null) && (fSelectedPhotos.remove(photo))) {
            // Indices stay contiguous after a removal. Removing index 1 from 0,1,2 leaves 0,1.
            int index = photo.getIndexOfPhoto();
            for (GenericPhoto next : fSelectedPhotos) {
              if (next.getIndexOfPhoto() > index) {
                next.setIndexOfPhoto(next.getIndexOfPhoto() - 1);
              }
            }
            updateCountLabel();
          }
        }

        @Override
        public void onPreviewChanged() {
          setScrollVisible(false);

          // Requires an active navigator.
          showEmptyMessage(!fNavigator.hasPrintableMedia());
        }

        @Override
        public void setSelectionButtonMode(SelectionButtonMode iMode) {
          // Select All is hidden once the limit is reached. Deselect All is always shown when
          // requested.
          boolean withinLimit = (isMaxPhotosSelected() == false);
          if (iMode == SelectionButtonMode.SELECT_ALL) {
            if (withinLimit) {
              fSelectAllButton.setText(getString(R.string.select_all));
              fSelectAllButton.setVisibility(View.VISIBLE);
            } else {
              fSelectAllButton.setVisibility(View.GONE);
            }
          } else if (iMode == SelectionButtonMode.DESELECT_ALL) {
            fSelectAllButton.setText(getString(R.string.deselect_all));
            fSelectAllButton.setVisibility(View.VISIBLE);
          } else if (iMode == SelectionButtonMode.NONE) {
            fSelectAllButton.setVisibility(View.GONE);
          }
        }
        
        @Override
        public void showInformationDialog(final String iMessage) {
          runOnUi(new Runnable() {
            
            @Override
            public void run() {
              DialogHelper.showMessage(ActivitySelectPhotos.this, iMessage);
            }
            
          });
        }
        
        @Override
        public void showProgressDialog() {
          ActivitySelectPhotos.this.showProgressDialog();
        }
        
      };
  }
  
  @Override
  protected void onNewIntent(Intent iIntent) {
    super.onNewIntent(iIntent);
    // Later getIntent calls read the new extras, and clearing fDataFetched forces a refetch.
    setIntent(iIntent);
    fDataFetched = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The batch is cancelled so no fetch callback runs while paused. The selection is saved so
    // onResume can rebuild it.
    AppUtils.cancel(fBatchCallback);
    AppUtils.saveSelectedPhotos(this, buildPhotoBundle(fSelectedPhotos));
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    int position = getIntent().getIntExtra("CART_ITEM_POSITION", -1);
    // -1 means no cart item. Otherwise a clone of the cart entry at that position is used.
    fCartItem = position == -1 ? null : (CartItem) getCart().getItems().get(position).clone();

    // The selection is rebuilt on every resume from the photos saved in onPause or
    // proceedWithPhotos.
    fSelectedPhotos = new ArrayList<GenericPhoto>();
    
    // Process previously-selected photos.
    Bundle bundle = AppUtils.loadSavedPhotos(this);
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        fSelectedPhotos.add((GenericPhoto) bundle.getParcelable(key));
      }
    }
    
    // Process initially-selected photos (only once).
    if (!getIntent().getBooleanExtra("ADD_MORE_PHOTOS", false)) {
      fSelectedPhotos.addAll(fInitialPhotos);
    }
    fInitialPhotos.clear();

    // Product data should be fetched.
    fetchProductData();

    refreshSideMenu();
  }
  
}
