package print.io;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import print.io.analytics.AnalyticsTracker;
import print.io.photosource.PhotoSource;
import print.io.piopublic.Screen;
import print.io.piopublic.SideMenuButton;
import print.io.piopublic.SingleOptionStepStrategy;

/**
 * Stand-in for the print.io (Gooten) SDK's settings object. It keeps what the app sets; the
 * stand-in screen reads the image URIs and the analytics tracker.
 */
public class PIOConfig {
    private String recipeId;
    private boolean allProductsAndVariants;
    private String supportEmail;
    private boolean hideComingSoonProducts;
    private boolean hideCategorySearchBar;
    private boolean productsBottomBarVisible;
    private List<String> featuredProducts;
    private SingleOptionStepStrategy singleOptionStepStrategy;
    private boolean autoArrange;
    /** The three crop-screen switches, in the caller's order. */
    private boolean[] cropScreen;
    private final Map<Screen, Integer> vendorLogoOnScreen = new EnumMap<Screen, Integer>(Screen.class);
    private AnalyticsTracker analyticsTracker;
    private List<SideMenuButton> visibleSideMenuButtons;
    private String hostAppActivity;
    private List<String> imageUris;
    private List<PhotoSource> photoSources;
    private PhotoSource defaultPhotoSource;

    public void setRecipeID(String recipeId) {
        this.recipeId = recipeId;
    }

    public void setAllProductsAndVariants(boolean allProductsAndVariants) {
        this.allProductsAndVariants = allProductsAndVariants;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public void setHideComingSoonProducts(boolean hide) {
        this.hideComingSoonProducts = hide;
    }

    public void setHideCategorySearchBar(boolean hide) {
        this.hideCategorySearchBar = hide;
    }

    public void setProductsBottomBarVisibility(boolean visible) {
        this.productsBottomBarVisible = visible;
    }

    public void setFeaturedProducts(List<String> featuredProducts) {
        this.featuredProducts = featuredProducts;
    }

    public void setSingleOptionStepStrategy(SingleOptionStepStrategy strategy) {
        this.singleOptionStepStrategy = strategy;
    }

    public void setAutoArrange(boolean autoArrange) {
        this.autoArrange = autoArrange;
    }

    public void setUpCropScreen(boolean first, boolean second, boolean third) {
        this.cropScreen = new boolean[] { first, second, third };
    }

    public void setTitleBarVendorLogoOnScreen(Screen screen, int drawableRes) {
        vendorLogoOnScreen.put(screen, drawableRes);
    }

    public void setAnalyticsTracker(AnalyticsTracker analyticsTracker) {
        this.analyticsTracker = analyticsTracker;
    }

    AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public void setVisibleSideMenuButtons(List<SideMenuButton> buttons) {
        this.visibleSideMenuButtons = buttons;
    }

    public void setHostAppActivity(String className) {
        this.hostAppActivity = className;
    }

    public void setImageUris(List<String> imageUris) {
        this.imageUris = imageUris;
    }

    List<String> getImageUris() {
        return imageUris;
    }

    public void setPhotoSources(List<PhotoSource> photoSources) {
        this.photoSources = photoSources;
    }

    public void setDefaultPhotoSource(PhotoSource photoSource) {
        this.defaultPhotoSource = photoSource;
    }
}
