package com.payu.payuui.Activity;

import android.app.Activity;

public class PayUBaseActivity extends Activity {
}
