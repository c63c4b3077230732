package com.dalrelio.puzzleunicorn.utils;

import android.app.Activity;
import android.view.View;

/**
 * Immersive full screen: the status and navigation bars stay hidden until swiped in.
 */
public class HideSystemUI {

    public static void hideUI(Activity activity) {
        // The LAYOUT flags lay content out as if the bars were hidden, so it doesn't jump when
        // they are swiped in.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
