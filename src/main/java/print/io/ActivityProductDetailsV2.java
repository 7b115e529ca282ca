/*
 * Shows one product's detail screen, chosen by the "PRODUCT_ID" intent extra. On resume, fetchData
 * runs a batch request for the product list and the product's variants. When exactly one variant
 * comes back, a second batch fetches that variant's build options before onDataFetched sets
 * dataLoaded and populateViews fills the name, image pager, country line, prices and description.
 * The dataLoaded flag stops later resumes from fetching again; onNewIntent and onResetState clear
 * it, and onPause cancels the pending batch. The create buttons open an email dialog for
 * coming-soon products, the options screen, or the next step, sometimes after a photo-count or
 * coaster-type dialog.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import print.io.beans.Product;
import print.io.beans.ProductImage;
import print.io.beans.ProductInfo;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.response.ProductBuildInfoResponse;
import print.io.beans.response.ProductVariantsResponse;
import print.io.beans.response.ProductsResponse;
import print.io.piopublic.ProductType;
import print.io.piopublic.Screen;
import print.io.view.CustomScrollView;

public class ActivityProductDetailsV2 extends ActivitySideMenu {

    /**
     * Shared by the nested callbacks below to report missing data and a successful load.
     */
    static final Logger logger = new Logger(ActivityProductDetailsV2.class);

    /**
     * Holds the second, sticky copy of the create button, which the scroll listener shows once the
     * image and price block leaves the screen.
     */
    private LinearLayout createStickyHolder;
    private LinearLayout createButtonHolder;

    private LinearLayout countryDropDown;
    private TextView countryText;
    private TextView priceText;
    private TextView retailPriceText;
    private ImageView vendorLogo;
    private RelativeLayout overlayLayout;
    private CustomScrollView scrollView;

    /**
     * Both create buttons get the same title when the product arrives.
     */
    Button createButton;
    Button createStickyButton;
    /**
     * Created in onCreate and passed to the image pager adapter and to the background image task.
     */
    ProductCache productCache;
    private ProductImagePagerAdapter productImageAdapter;
    ViewPager viewPager;
    /**
     * Filled by setupImages and read again by the image click listener each time it opens the
     * dialog.
     */
    List<String> imageUrls;

    /**
     * Kept as a field so onPause, and the next fetchData, can cancel a batch still in flight.
     */
    BatchCallback batchCallback;
    /**
     * True once every needed piece of data has arrived, so fetchData skips the network on later
     * resumes.
     */
    private boolean dataLoaded;

    /**
     * Set by the response callbacks inside fetchData; buildOptions is only fetched when there is
     * exactly one variant.
     */
    Product product;
    List<ProductVariant> productVariants;
    List<ProductBuildOption> buildOptions;

    /**
     * Does nothing when dataLoaded is set; otherwise it starts the whole fetch sequence from a
     * Runnable passed to AppUtils.runAsync.
     */
    private void fetchData() {
        if (!dataLoaded) {
            AppUtils.runAsync(new Runnable() {

                // Stored on the Runnable so the product-list response callback can look up the
                // product by this ID.
                int productId;

                @Override
                public void run() {
                    // Any previous batch is cancelled before a new one replaces it in the
                    // batchCallback field.
                    showLoading();

                    // cancel batch
                    AppUtils.cancelTask(batchCallback);

                    // Without the extra, the loading state is cleared and the fetch stops before
                    // any request is made.
                    if (!hasProductIdExtra()) {
                        hideLoading();
                        if (shouldShowError()) {
                            DialogHelper.dismissLoading(ActivityProductDetailsV2.this);
                        }
                        return;
                    }

                    // -1 is the default the check below treats as a missing ID, which closes the
                    // screen.
                    productId = getIntent().getIntExtra("PRODUCT_ID", -1);

                    if (productId == -1) {
                        logger.error("Product ID must be defined for this activity.");
                        finish();
                        return;
                    }

                    // Runs after the batch ends; it needs both the product and a non-empty variant
                    // list, or it only dismisses loading and logs.
                    batchCallback = new BatchCallback(ActivityProductDetailsV2.this) {
                        @Override
                        public void onComplete() {
                            if (product == null || AppUtils.isEmpty(productVariants)) {
                                DialogHelper.dismissLoading(ActivityProductDetailsV2.this);
                                logger.error("Something was not fetched by batch API call.");
                                return;
                            }

                            // a single variant needs its build options before the data is complete
                            if (productVariants.size() == 1) {
                                // Loading is shown again for the second round trip that fetches
                                // build options.
                                showLoading();

                                BatchCallback buildCallback = new BatchCallback(ActivityProductDetailsV2.this) {

                                    @Override
                                    public void onComplete() {
                                        if (buildOptions == null || AppUtils.isEmpty(buildOptions)) {
                                            DialogHelper.dismissLoading(ActivityProductDetailsV2.this);
                                            logger.error("Templates were not fetched by batch API call.");
                                            return;
                                        }

                                        onDataFetched();
                                    }

                                    @Override
                                    public void onError() {
                                        finish();
                                    }
                                };

                                // Uses the SKU of the first and only variant; the result is stored
                                // in buildOptions for proceedWithCreate.
                                PrintApi.fetchBuildInfo(productVariants.get(0).getSku(), buildCallback, ActivityProductDetailsV2.this, new ResponseCallback<ProductBuildInfoResponse>() {
                                    @Override
                                    public void onResponse(ProductBuildInfoResponse result) {
                                        buildOptions = result.getOptions();
                                    }
                                });

                                // The build-info request is attached before start, and hideLoading
                                // runs right after start returns.
                                buildCallback.start();

                                hideLoading();

                            } else {
                                onDataFetched();
                            }
                        }

                        @Override
                        public void onError() {
                            finish();
                        }
                    };

                    // Picks the product with productId out of the full product list and uses its
                    // name for both create buttons.
                    PrintApi.fetchProducts(batchCallback, ActivityProductDetailsV2.this, new ResponseCallback<ProductsResponse>() {
                        @Override
                        public void onResponse(final ProductsResponse result) {
                            product = Product.findById(result.getProducts(), productId);

                            if (product != null) {
                                String createButtonTitle = getString(R.string.button_label_create_it_with_product, product.getName());
                                if (StringUtils.isNotEmpty(createButtonTitle)) {
                                    createButton.setText(createButtonTitle);
                                    createStickyButton.setText(createButtonTitle);
                                }
                            }
                        }
                    });
                    PrintApi.fetchProductVariants(productId, batchCallback, ActivityProductDetailsV2.this, new ResponseCallback<ProductVariantsResponse>() {
                        @Override
                        public void onResponse(ProductVariantsResponse result) {
                            productVariants = result.getProductVariants();
                        }
                    });

                    // start is called only after both requests are attached to batchCallback.
                    batchCallback.start();

                    hideLoading();
                }
            });
        }
    }

    /**
     * dataLoaded is set before the views are filled, so a later resume does not refetch even if
     * populating changes what is shown.
     */
    final void onDataFetched() {
        logger.info("Data fetched successfully.");
        dataLoaded = true;
        populateViews();
    }

    /**
     * Collects every image URL tagged "AppDetails" (any case) into imageUrls; an image carrying
     * the tag twice is added twice. It then sets up the swipe hint, the click handler and the
     * pager adapter.
     */
    private void setupImages() {
        String defaultImageUrl = getAppConfig().getScreenProductImageUrl();
        final ProductType type = ProductTypes.getProductType(getAppConfig(), product.getId());
        imageUrls = new ArrayList<>(5);

        for (final ProductImage image : product.getProductImage()) {
            String[] types = image.getTypes();
            for (final String t : types) {
                if ("AppDetails".equalsIgnoreCase(t)) {
                    imageUrls.add(image.getUrl());
                }
            }
        }

        // the swipe hint is shown once, only when there is more than one image to swipe through
        final boolean overlayDisplayed = AppUtils.getPrefs(this).getBoolean("PRODUCTS_HINT_OVERLAY_SHOWN", false);
        // Examples: two tagged images show the hint; one tagged image shows it only when a screen
        // image URL is configured; no tagged images never show it.
        if (!overlayDisplayed && (imageUrls.size() > 1 || imageUrls.size() == 1 && StringUtils.isNotEmpty(defaultImageUrl))) {
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // commit stores the flag, so once the overlay is touched it never appears
                    // again; returning false leaves the touch event unconsumed.
                    AppUtils.getPrefs(ActivityProductDetailsV2.this).edit().putBoolean("PRODUCTS_HINT_OVERLAY_SHOWN", true).commit();
                    View view = findViewById(R.id.relativelayout_products_overlay);
                    view.setVisibility(View.GONE);
                    view.setOnTouchListener(null);
                    return false;
                }
            });
        }

        // Builds the dialog's image list on every click: the cached screen image path first when a
        // screen image URL is set, then all tagged URLs.
        View.OnClickListener imageClickListener = new View.OnClickListener() {

            ImageDialog imageDialog;

            @Override
            public void onClick(View v) {
                final String screenProductImageUrl = getAppConfig().getScreenProductImageUrl();
                List<String> images = new ArrayList<>(imageUrls.size() + 1);

                if (StringUtils.isNotEmpty(screenProductImageUrl)) {
                    // The cached path is built at a square size equal to the screen width, for
                    // example 1080 by 1080.
                    String productImageUrl = ProductImageUtils.getCachedImagePath(ActivityProductDetailsV2.this, screenProductImageUrl);
                    int imageSize = AppUtils.getScreenWidth(ActivityProductDetailsV2.this);
                    String imagePath = ProductImageUtils.buildCachedImagePath(productImageUrl, imageSize, imageSize, type);

                    // The path is added to the list even when the file is missing; the task
                    // started here produces it in the background.
                    if (!ProductImageUtils.fileExists(imagePath)) {
                        // the cached image is missing, so it is produced in background
                        ImageUploadTask imageUploadTask = new ImageUploadTask(
                                ActivityProductDetailsV2.this, new ImageUploadTask.Listener() {

                            LoadingIndicator progressDialog;

                            @Override
                            public LoadingIndicator getProgressDialog() {
                                return this.progressDialog;
                            }

                            @Override
                            public void setProgressDialog(LoadingIndicator indicator) {
                                this.progressDialog = indicator;
                            }

                            @Override
                            public void onUploadComplete(ProductType productType) {
                                // Both completion paths dismiss the indicator and clear the field,
                                // so a later run starts with no stale indicator.
                                AppUtils.dismissIndicator(this.progressDialog);
                                this.progressDialog = null;
                            }

                            @Override
                            public void onUploadFailed(ProductType productType) {
                                AppUtils.dismissIndicator(this.progressDialog);
                                this.progressDialog = null;
                                // The toast is posted through runOnUiThread, so it shows on the UI
                                // thread whichever thread reports the failure.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String message = getString(R.string.image_quality_message);
                                        if (StringUtils.isNotEmpty(message)) {
                                            Toast.makeText(ActivityProductDetailsV2.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }, productCache, type, imageSize, productImageUrl, imageSize, screenProductImageUrl);

                        AppUtils.runAsync(imageUploadTask);
                    }

                    images.add(imagePath);
                }

                images.addAll(imageUrls);

                // The dialog opens at the pager's current page, and picking an image in it moves
                // the pager to that position.
                imageDialog = new ImageDialog(images, viewPager.getCurrentItem());
                imageDialog.setListener(new ImageDialog.Listener() {

                    @Override
                    public void onImageSelected(int position) {
                        viewPager.setCurrentItem(position);
                    }
                });

                imageDialog.show(getSupportFragmentManager(), ActivityProductDetailsV2.this.getClass().getName());
                Analytics.trackEvent(ActivityProductDetailsV2.this, ProductTypes.getProductType(getAppConfig(), product.getId()), "Click on Product Details Images", null);
            }
        };

        // A configured screen image URL selects the adapter that also receives the cache, type and
        // default URL; otherwise a plain URL adapter is used.
        if (StringUtils.isNotEmpty(defaultImageUrl)) {
            productImageAdapter = new ProductImagePagerAdapter(this, imageUrls, imageClickListener, type, productCache, defaultImageUrl);
            viewPager.setAdapter(productImageAdapter);
        } else {
            ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(
                    ActivityProductDetailsV2.this, imageUrls, imageClickListener);
            viewPager.setAdapter(imagePagerAdapter);
        }
    }

    /**
     * Nothing changes when the price title is hidden; onCreate hides the price block in that case.
     * A configured retail discount takes precedence over the product's own retail price.
     */
    private void updatePrice() {
        if (!getAppConfig().isPriceTitleHidden()) {
            priceText.setText(product.getPriceInfo().getFormattedPrice());

            if (getAppConfig().getRetailDiscountPercent() != null) {
                // Works back to the undiscounted price: with price 30 and discount 25, 100 × 30 /
                // 75 gives a struck-through retail price of 40.
                double retailPrice = 100.0 * product.getPriceInfo().getPrice() / (100f - getAppConfig().getRetailDiscountPercent());
                String formattedPrice = PriceFormatter.format(product.getPriceInfo().getCurrencyFormat(), retailPrice);
                retailPriceText.setText(formattedPrice);
                retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                AppUtils.setVisible(true, retailPriceText);
            } else if (product.getRetailPrice() != null) {
                retailPriceText.setText(product.getRetailPrice().getFormattedPrice());
                retailPriceText.setPaintFlags(retailPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                AppUtils.setVisible(true, retailPriceText);
            } else {
                AppUtils.setVisible(false, retailPriceText);
            }
        }
    }

    /**
     * Rebuilds both sections from scratch, removing old rows first so a repeat call does not
     * duplicate them. Text entries become paragraphs using only their first content string; each
     * string of a List entry becomes a key and value row.
     */
    private void populateDescription() {
        LinearLayout introductionLayout = (LinearLayout) this.findViewById(R.id.layout_description_text);
        introductionLayout.removeAllViews();
        // The count of Text entries tells the loop which paragraph is last: with three, the first
        // two end with a newline and the third does not.
        int textContentType = ProductInfo.countWhereContentType(
                product.getInfo(), "Text");
        int index = 0;
        for (ProductInfo i : product.getInfo()) {
            if ("Text".equalsIgnoreCase(i.getContentType())) {
                View view = layoutInflater.inflate(
                        R.layout.item_product_details_introduction, introductionLayout, false);
                // every text block except the last one ends with a line break
                String text = textContentType - 1 == index ? i.getContent()[0]
                        : i.getContent()[0] + "\n";
                ((TextView) view.findViewById(R.id.textview_introduction)).setText(text);
                introductionLayout.addView(view);
                ++index;
            }
        }

        LinearLayout itemDetailLayout = (LinearLayout) this.findViewById(R.id.item_details)
                .findViewById(R.id.layout_list_items);
        itemDetailLayout.removeAllViews();
        for (ProductInfo i : product.getInfo()) {
            if ("List".equalsIgnoreCase(i.getContentType())) {
                for (String s : i.getContent()) {
                    View view = layoutInflater.inflate(
                            R.layout.item_product_details_text, itemDetailLayout, false);
                    // Rows whose entry has no key keep the layout's default key text.
                    if (i.getKey() != null) {
                        ((TextView) view.findViewById(R.id.textview_details_key)).setText(
                                i.getKey());
                    }
                    ((TextView) view.findViewById(R.id.textview_details_content)).setText(s);
                    itemDetailLayout.addView(view);
                }
            }
        }
    }

    /**
     * Shows "shipping to" plus the selected country name in upper case for the default locale;
     * with no selected country the text is left as it is.
     */
    private void updateCountryText() {
        if (getSelectedCountry() != null) {
            countryText.setText(getResources().getString(R.string.shipping_to_drop_down)
                    + " " + getSelectedCountry().getName().toUpperCase(Locale.getDefault()));
            // 0 clears the end drawable, so the drop-down arrow appears only when the country can
            // be changed.
            int dropDownResourceIcon = getAppConfig().isChangeableCountry() ? R.drawable.icon_spinner_arrow_down : 0;
            countryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, dropDownResourceIcon, 0);
        }
    }

    /**
     * Sends non-simple products to the options screen unless there is exactly one variant with
     * exactly one build option. The size check on buildOptions is reached only when there is one
     * variant, the only case in which fetchData loads it.
     */
    private void proceedWithCreate() {
        final int productId = product.getId();
        final ProductType type = ProductTypes.getProductType(getAppConfig(), productId);

        if (!(ProductTypes.isSimpleProduct(type) || (productVariants.size() == 1 && buildOptions.size() == 1))) {
            // The options screen opens only for product types in the configured available list;
            // others get a "not supported" toast.
            if (AppUtils.contains(getAppConfig().getAvailableProducts(), type)) {
                Intent intent = new Intent(this, ActivityProductOptions.class);
                intent.putExtra("PRODUCT_ID", productId);
                // Started for a result: onActivityResult closes this screen too when it reports
                // RESULT_OK.
                ActivityNavigator.startForResult(this, intent);
            } else {
                Toast.makeText(this, R.string.product_not_supported, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The holder lets the dialog callbacks below add extras to the same intent and start it
        // later.
        final IntentHolder<Intent> intentHolder = new IntentHolder<Intent>();
        intentHolder.intent = new Intent();
        intentHolder.intent.putExtra("PRODUCT_ID", productId);
        intentHolder.intent.putExtra("PRODUCT_VARIANT_SKU", productVariants.get(0).getSku());

        if (type == ProductType.MINIBOOKS || type == ProductType.TINYBOOKS || type == ProductType.METAL_MAGNETS) {
            // With photo sources disabled, no dialog is shown and control falls through to the
            // plain start at the end.
            boolean hasOptions = !getAppConfig().isPhotosourcesDisabled();

            if (hasOptions) {
                String title = null;
                String message = null;
                if (type == ProductType.MINIBOOKS || type == ProductType.TINYBOOKS) {
                    // Books get a message with the product name and the first variant's maximum
                    // image count; magnets get only a title and a null message.
                    message = getString(R.string.number_photo_info, product.getName(), productVariants.get(0).getMaxImages());
                    title = getString(R.string.number_photo_info_pt2);
                } else if (type == ProductType.METAL_MAGNETS) {
                    title = getString(R.string.number_photo_magnets);
                }

                DialogHelper.showPhotoCountDialog(this, title, message, new PhotoCountDialog.Listener() {
                    @Override
                    public void onResult(boolean refused) {
                        if (!refused) {
                            ActivityNavigator.start(ActivityProductDetailsV2.this, intentHolder.intent);
                        }
                    }
                });

                // Returns so the screen is started only from the dialog callback, and only when
                // the user did not refuse.
                return;
            }
        } else if (ProductTypes.isCoaster(type)) {
            int coasterType = getAppConfig().getCoastersType();

            // coaster types 1 and 4 are fixed by the configuration, any other lets the user choose
            if (coasterType == 1 || coasterType == 4) {
                intentHolder.intent.putExtra("PRODUCT_COASTERS_TYPE", coasterType);

                ActivityNavigator.start(ActivityProductDetailsV2.this, intentHolder.intent);
            } else {
                DialogHelper.showCoasterTypeDialog(this, type, new CoasterTypeDialog.Listener() {
                    @Override
                    public void onCoasterTypeSelected(int type) {
                        // This type parameter is the chosen coaster type and hides the outer
                        // product type.
                        intentHolder.intent.putExtra("PRODUCT_COASTERS_TYPE", type);

                        ActivityNavigator.start(ActivityProductDetailsV2.this, intentHolder.intent);
                    }
                });
            }

            // Every coaster path returns here, so the plain start below is never also reached.
            return;
        }

        ActivityNavigator.start(this, intentHolder.intent);
    }

    @Override
    public String getScreenName() {
        return "Product Details V2";
    }

    /**
     * Called only from onDataFetched, after the product and variants are in place. The vendor logo
     * shows only when the product's type is in the special-offer banner list.
     */
    protected void populateViews() {
        ((TextView) findViewById(R.id.textview_product_name)).setText(product.getName());

        AppUtils.setVisible(AppUtils.contains(getAppConfig().getProductsWithSpecialOfferBanner(), ProductTypes.getProductType(getAppConfig(), product.getId())), vendorLogo);

        setupImages();

        updateCountryText();

        updatePrice();

        populateDescription();

        // A background refresh task is started after the views are filled.
        AppUtils.runAsync(new ProductRefreshTask(this));
    }

    /**
     * Clearing the flag makes the next onResume fetch everything again.
     */
    @Override
    protected void onResetState() {
        super.onResetState();
        dataLoaded = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes RESULT_OK back and closes this screen when the options screen it started for a
        // result finishes with RESULT_OK.
        if (requestCode == 49153 && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies a slide-out-to-the-right animation after the default back handling.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * Does nothing until the product has loaded. Each click is tracked, then goes either to the
     * coming-soon email dialog or to proceedWithCreate.
     */
    public void onClickCreateIt(View v) {
        if (product != null) {
            Analytics.trackEvent(this, ProductTypes.getProductType(getAppConfig(), product.getId()), "Create product", null);

            if (product.isComingSoon()) {
                final EmailDialog emailDialog = new EmailDialog();
                emailDialog.setListener(new EmailDialog.Listener() {

                    @Override
                    public void onEmailEntered(String email) {
                        // An invalid address keeps the dialog open and shows a toast; a valid one
                        // sends the notify request and closes it.
                        if (AppUtils.isValidEmail(email)) {
                            PrintApi.notifyWhenAvailable(getAppConfig(), product.getId(), email);
                            emailDialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.not_valid_mail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                emailDialog.show(getSupportFragmentManager(), ActivityProductDetailsV2.class.getName());
            } else {
                proceedWithCreate();
            }
        }
    }

    @Override
    public void onClickShoppingCart(View v) {
        Intent intent = new Intent(this, ActivityShoppingCart.class);
        // CLEAR_TOP with SINGLE_TOP reuses a cart screen already in the back stack instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("REFERRAL", ActivityProductDetailsV2.class.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details_v2);

        int screenWidth = AppUtils.getScreenWidth(this);
        // The image area's height is the screen width times 0.5714286, cast to int: a 1080 pixel
        // width gives 617.
        int screenHeight = (int) (0.5714286F * screenWidth);

        viewPager = (ViewPager) findViewById(R.id.viewpager_product_images);
        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));

        overlayLayout = (RelativeLayout) findViewById(R.id.relativelayout_products_overlay);
        // The swipe-hint overlay gets the same size as the pager, so it covers exactly the image
        // area.
        overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));

        createStickyHolder = (LinearLayout) findViewById(R.id.linearlayout_button_create_it_sticky_holder);
        createButtonHolder = (LinearLayout) findViewById(R.id.linearlayout_button_create_it_holder);
        createButton = (Button) createButtonHolder.findViewById(R.id.button_create_it);
        createStickyButton = (Button) createStickyHolder.findViewById(R.id.button_create_it);
        vendorLogo = (ImageView) findViewById(R.id.imageview_vendor_logo);
        priceText = (TextView) findViewById(R.id.textview_price);
        retailPriceText = (TextView) findViewById(R.id.textview_retail_price);
        scrollView = (CustomScrollView) findViewById(R.id.scroll_view_info);

        countryDropDown = (LinearLayout) findViewById(R.id.layout_country_drop_down);
        countryText = (TextView) findViewById(R.id.textview_country_drop_down);

        this.productCache = new ProductCache(this);

        // the sticky create button shows once the image and price block is scrolled out of view
        scrollView.setScrollViewChangedListener(new CustomScrollView.ScrollChangedListener() {
            private Rect visibleRect = new Rect();

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // visibleRect is reused on every scroll event instead of being allocated each
                // time.
                scrollView.getHitRect(visibleRect);

                View view = findViewById(R.id.linearlayout_image_price_holder);

                // getLocalVisibleRect returns false once no part of the block is on screen, which
                // is when the sticky button appears.
                boolean priceInVisible = !view.getLocalVisibleRect(visibleRect);

                AppUtils.setVisible(priceInVisible, createStickyHolder);
            }
        });


        // The country line is filled and shown only when this screen is in the configured
        // country-selection list.
        if (AppUtils.contains(getAppConfig().getScreensWithCountrySelection(), Screen.PRODUCT_DETAILS)) {
            updateCountryText();
            countryDropDown.setVisibility(View.VISIBLE);
        } else {
            countryDropDown.setVisibility(View.GONE);
        }

        // The drop-down reacts to taps only when the country can be changed, matching the arrow
        // set in updateCountryText.
        countryDropDown.setClickable(getAppConfig().isChangeableCountry());

        AppUtils.setVisible(!getAppConfig().isPriceTitleHidden(), findViewById(R.id.linearlayout_price_holder), findViewById(R.id.separator_1));

        // A null logo resource leaves the image view's layout default in place.
        Integer screenVendorLogo = getAppConfig().getVendorLogoOnScreen(Screen.PRODUCT_DETAILS);
        if (screenVendorLogo != null) {
            vendorLogo.setImageResource(screenVendorLogo);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent can carry a different product ID, so the flag is cleared and the next
        // resume fetches again.
        dataLoaded = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels an unfinished batch so its callbacks do not run while the screen is paused.
        AppUtils.cancelTask(batchCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // fetchData is skipped once data is loaded, but refreshProductData runs on every resume.
        fetchData();
        refreshProductData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the screen-image adapter is kept in a field and released; the plain
        // ImagePagerAdapter is not tracked.
        if (productImageAdapter != null) {
            productImageAdapter.release();
        }
    }
}
