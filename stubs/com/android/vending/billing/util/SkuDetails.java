// Stand-in for the Play Billing v3 sample helper's SkuDetails (with the currency code the app's copy added): a store listing.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;
    private final String currencyCode;

    SkuDetails(String type, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // The type comes from the constructor argument here, while the sample helper's getType
        // gives the type field of the JSON.
        this.type = type;
        this.sku = o.optString("productId");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.currencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
