/*
 * Runs the whole response screen but points it at the confirm-order path instead of the path that
 * records a payment.
 */
package com.almebex.app.lib.payment;

import com.almebex.app.lib.app.AppConfig;

/** Cash on delivery: confirms the order with the store and shows its answer. */
public class CashonDeliveryActivity extends PaymentGatewayResponseActivity {

    @Override
    protected String storePath() {
        return AppConfig.CONFIRM_ORDER;
    }
}
