package print.io.piopublic;

/**
 * Stand-in for the print.io (Gooten) SDK's list of its shop screens.
 */
public enum Screen {
    PRODUCTS, PRODUCT_DETAILS, PRODUCT_OPTIONS, SELECT_PHOTOS, SHOPPING_CART, ORDER_COMPLETED,
    CUSTOMIZE_PHOTOBOOK_PRODUCT, CUSTOMIZE_PRODUCT, CUSTOMIZE_LIST_PRODUCT, PAYMENT
}
