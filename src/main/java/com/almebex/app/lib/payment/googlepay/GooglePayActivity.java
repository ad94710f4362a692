package com.almebex.app.lib.payment.googlepay;

import androidx.appcompat.app.AppCompatActivity;

public class GooglePayActivity extends AppCompatActivity {
}
