package com.galvedex.peripherservice;

import android.app.Activity;

/**
 * Common base of the settings screens. The screens use only what Activity itself offers.
 */
public class BaseActivity extends Activity {
}
