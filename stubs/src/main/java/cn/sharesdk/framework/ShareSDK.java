package cn.sharesdk.framework;

import android.content.Context;

/**
 * Stand-in for ShareSDK's entry point (the real SDK is not served by any registry). Sharing goes
 * through Android's share chooser (see OnekeyShare), so there is nothing to set up.
 */
public class ShareSDK {

    public static void initSDK(Context context) {
    }
}
