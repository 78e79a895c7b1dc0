package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

/** Stand-in for the Baidu map SDK's BitmapDescriptorFactory (stubs/): decodes images from the app's resources. */
public class BitmapDescriptorFactory {
    /** The bitmap is null before SDKInitializer.initialize has given the SDK a context. */
    public static BitmapDescriptor fromResource(int resId) {
        Context context = SDKInitializer.getContext();
        return new BitmapDescriptor(context == null ? null : BitmapFactory.decodeResource(context.getResources(), resId));
    }
}
