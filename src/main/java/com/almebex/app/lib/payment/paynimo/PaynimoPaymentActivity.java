package com.almebex.app.lib.payment.paynimo;

import androidx.appcompat.app.AppCompatActivity;

public class PaynimoPaymentActivity extends AppCompatActivity {
}
