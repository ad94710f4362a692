package com.almebex.app.lib.payment;

import androidx.appcompat.app.AppCompatActivity;

public class BankTransferActivity extends AppCompatActivity {
}
