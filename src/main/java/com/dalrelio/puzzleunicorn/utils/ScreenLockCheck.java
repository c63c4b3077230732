/*
 * Asks the system KeyguardManager whether the keyguard is locked right now, for any caller holding
 * a Context.
 */
package com.dalrelio.puzzleunicorn.utils;

import android.app.KeyguardManager;
import android.content.Context;

public class ScreenLockCheck {

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }
}
