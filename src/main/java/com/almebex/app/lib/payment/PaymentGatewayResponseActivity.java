package com.almebex.app.lib.payment;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentGatewayResponseActivity extends AppCompatActivity {
}
