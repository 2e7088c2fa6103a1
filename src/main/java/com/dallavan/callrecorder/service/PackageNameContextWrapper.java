/*
 * Context handed to the native recording hook (Conf.setXRecorder) in place of the application
 * context; it answers as the context it wraps.
 */
package com.dallavan.callrecorder.service;

import android.content.Context;
import android.content.ContextWrapper;

public class PackageNameContextWrapper extends ContextWrapper {
    public PackageNameContextWrapper(Context base) {
        super(base);
    }
}
