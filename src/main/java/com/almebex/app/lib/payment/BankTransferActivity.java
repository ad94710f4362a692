package com.almebex.app.lib.payment;

/** Bank transfer: confirms the order like cash on delivery; the store's answer adds its bank account. */
public class BankTransferActivity extends CashonDeliveryActivity {
}
