/*
 * Adds nothing to BaseActivity, so it inherits the onCreate storage permission handling unchanged.
 */
package com.pririfen;

import com.pririfen.base.BaseActivity;

public class LoginActivity extends BaseActivity {
}
