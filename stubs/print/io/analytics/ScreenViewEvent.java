package print.io.analytics;

/**
 * Stand-in for the print.io (Gooten) SDK's screen-view event: the name of the screen shown.
 */
public class ScreenViewEvent {
    private final String screenName;

    public ScreenViewEvent(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }
}
