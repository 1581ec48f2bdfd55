/*
 * Reads device and app facts for logging: the app's version name, the OS release, a
 * manufacturer-and-model label, native and Java heap figures in megabytes, and the Java heap
 * limit. Each method stands alone and keeps no state.
 */
package com.selsadex.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.text.DecimalFormat;

public class DeviceUtil {

    public static String getAppVersion(Context context) {
        String version = "";
        try {
            // A missing package leaves the empty string as the result instead of throwing.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // version stays empty
        }
        return version;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: manufacturer Maker with model Maker M1 gives Maker M1, and
        // with model M1 it gives Maker M1. The prefix test is case-sensitive.
        if (!model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        } else {
            return model;
        }
    }

    public static void logHeap() {
        // 1048576 is 1024 x 1024, which turns bytes into megabytes; these three figures keep their
        // fractions.
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double(1048576);
        Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        AiLog.i("DeviceUtil", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");

        // The Runtime figures are divided as longs before boxing, so they are whole megabytes
        // shown as, for example, 256.00.
        AiLog.i("DeviceUtil", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
    }

    /**
     * @return
     * 返回虚拟机内存大小 单位 M ,也就是RAM单位
     */
    public static int getHeapSize() {
        // 虚拟机最大可用内存
        long heapSize = Runtime.getRuntime().maxMemory();
        // Truncating division: 268435456 bytes gives 256, and anything under 1 MB gives 0.
        heapSize = (heapSize / 1024) / 1024;
        return (int) heapSize;
    }
}
