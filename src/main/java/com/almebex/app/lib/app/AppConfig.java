/*
 * String constants for the store's checkout endpoints; the payment screens concatenate one onto
 * the webUrl extra to form each POST URL.
 */
package com.almebex.app.lib.app;

public class AppConfig {

    // Paths of the store's API, appended to webUrl
    public static final String CHECKOUT_REVIEW = "checkout/review";
    public static final String SEND_OTP = "checkout/send_otp";
    public static final String VERIFY_OTP = "checkout/verify_otp";
    public static final String PAYMENT_GATEWAY = "checkout/payment_gateway";
    public static final String PAYMENT_RESPONSE = "checkout/payment_response";
    public static final String CONFIRM_ORDER = "checkout/confirm_order";
    /**
     * Paytm's screen posts here to get the order and merchant values it signs.
     */
    public static final String PAYTM_TRANSACTION = "checkout/paytm_transaction";
}
