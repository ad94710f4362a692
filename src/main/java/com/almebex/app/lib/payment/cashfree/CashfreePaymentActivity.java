package com.almebex.app.lib.payment.cashfree;

import androidx.appcompat.app.AppCompatActivity;

public class CashfreePaymentActivity extends AppCompatActivity {
}
