package print.io.analytics;

/**
 * Stand-in for the print.io (Gooten) SDK's user-action event: a category and the action in it.
 */
public class ActionEvent {
    private final String category;
    private final String action;

    public ActionEvent(String category, String action) {
        this.category = category;
        this.action = action;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }
}
