package com.almebex.app.lib.payment.paypal;

import androidx.appcompat.app.AppCompatActivity;

public class PaypalAPIPaymentActivity extends AppCompatActivity {
}
