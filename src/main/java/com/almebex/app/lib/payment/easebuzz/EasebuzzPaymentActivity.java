package com.almebex.app.lib.payment.easebuzz;

import androidx.appcompat.app.AppCompatActivity;

public class EasebuzzPaymentActivity extends AppCompatActivity {
}
