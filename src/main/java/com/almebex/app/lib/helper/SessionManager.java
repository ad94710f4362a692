/*
 * A read-only view of cart and currency values in a private SharedPreferences file named by the
 * caller; the screens post these ids to the store with each checkout request.
 */
package com.almebex.app.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** The customer's cart, in the SharedPreferences file (prefName) that the host app keeps for the session. */
public class SessionManager {

    public static final String KEY_CART_SESSION_ID = "cartSessionId";
    public static final String KEY_CART_ORDER_ID = "cartOrderId";
    public static final String KEY_CURRENCY_ID = "currencyId";
    public static final String KEY_CURRENCY_CODE = "currencyCode";

    private final SharedPreferences pref;

    public SessionManager(Context context, String prefName) {
        pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public String getCartSessionId() {
        // Each getter returns an empty string when its key is absent, so a request sends an empty
        // value rather than leaving the field out.
        return pref.getString(KEY_CART_SESSION_ID, "");
    }

    public String getCartOrderId() {
        return pref.getString(KEY_CART_ORDER_ID, "");
    }

    public String getCurrencyId() {
        return pref.getString(KEY_CURRENCY_ID, "");
    }

    public String getCurrencyCode() {
        return pref.getString(KEY_CURRENCY_CODE, "");
    }
}
