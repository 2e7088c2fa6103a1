/*
 * Wraps a native library in a process-wide singleton for API 21 and above. getInstance creates the
 * object and runs native init, and on failure discards it and returns null. setXRecorder passes a
 * Context, an AudioRecord, an encoding and a size to native phase1, swallowing any Exception, and
 * destroyInstance or finalize run native destroy. When the library does not load, the class still
 * initializes and its native calls throw UnsatisfiedLinkError, which setXRecorder and
 * destroyInstance swallow too.
 */
package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

public class Conf {
    private static final String TAG = Conf.class.getSimpleName();
    private static final Object lock = new Object();

    private static Conf instance = null;

    private Conf() {
    }

    public static Conf getInstance() {
        // All access to the shared instance goes through one lock, so concurrent callers never
        // create two objects.
        synchronized(lock) {
            if (Conf.instance == null) {
                Conf.instance = new Conf();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // If native init fails, the instance is dropped, so this call returns null and
                    // the next call retries.
                    if ( ! Conf.instance.init() ) {
                        Conf.instance = null;
                    }
                }
            }

            // On API levels below 21 this returns an instance on which init was never run.
            return (Conf.instance);
        }
    }

    public static void destroyInstance() {
        synchronized(lock) {
            try {
                // Only API 21 and above reach destroy, matching the only levels where the library
                // is loaded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Conf.instance != null) {
                        Conf.instance.destroy();
                        Conf.instance = null;
                    }
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    public static void setXRecorder(final Context context, final AudioRecord audioRecord,
                                    int encoding, int size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                // If getInstance returns null, the NullPointerException from this call is caught
                // below, and recording setup simply does not happen.
                Conf.getInstance().phase1(context, audioRecord, encoding, size);

            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs native destroy when the object is garbage collected, on the same API 21 guard as the
     * other native calls.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            destroy();
        }

        super.finalize();
    }

    private int sdkLevel = Build.VERSION.SDK_INT;
    protected long systemCtx = 0;

    private native boolean init();

    public native void destroy();
    public native boolean phase1(final Context context, final AudioRecord audioRecord,
                                                     int encoding, int size);
    public native void setPhase(int phase);
    public native void phase2();

    static {
        // The library is loaded once, when the class initializes, and only on levels where the
        // native methods are called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                System.loadLibrary("xrecorder");
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }
}
