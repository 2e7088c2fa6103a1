/*
 * Debug logging helpers whose public methods take messages and objects but do no work, plus a
 * private tag-length limiter.
 */
package com.sybelix.common.util.pool;

/**
 * 调试日志辅助类，所有方法均为空实现
 *
 */
public final class Logger {

    private static final boolean DEBUG = false;
    /**
     * Upper bound applied by truncateTag to tag lengths.
     */
    private static final int MAX_TAG_LENGTH = 127;

    /**
     * Truncate tag string.
     *
     * @param tag the tag
     * @return the string
     */
    private static String truncateTag(String tag) {
        if (tag.length() > MAX_TAG_LENGTH) {
            // Cuts to MAX_TAG_LENGTH - 1 characters: a 200-character tag becomes 126 characters,
            // while a 127-character tag is returned unchanged.
            tag = tag.substring(0, MAX_TAG_LENGTH - 1);
        }
        return tag;
    }

    /**
     * Instantiates a new Logger.
     */
    private Logger() {
    }

    public static void logMessage(String msg) {
    }

    public static void logObject(String msg, Object object) {
    }

    public static void logTwoObjects(String msg, Object object1, Object object2) {
    }

    public static void logThreeObjects(String msg, Object object1, Object object2, Object object3) {
    }

    public static void logEmpty() {
    }
}
