package print.io.piopublic;

/**
 * Stand-in for the print.io (Gooten) SDK's side-menu entries.
 */
public enum SideMenuButton {
    EXIT, HOW_IT_WORKS, PAST_ORDERS, CONTACT_US, QUALITY_GUARANTEE
}
