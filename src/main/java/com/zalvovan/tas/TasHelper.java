/*
 * Forwards to the TasManager singleton, which returns null until an expansion class loader exists.
 */
package com.zalvovan.tas;

import android.content.Context;
import android.graphics.Point;

import com.zalvovan.tas.core.TasManager;

public class TasHelper {

    public static Point getDevicePhysicalScreenSize(Context context) {
        return TasManager.getInstance().getDevicePhysicalScreenSize(context);
    }

}
