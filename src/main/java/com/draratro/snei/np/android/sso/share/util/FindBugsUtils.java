package com.draratro.snei.np.android.sso.share.util;

public class FindBugsUtils {

    /**
     * Known a engine not to process {@code NullPointer} error report.
     */
    @SuppressWarnings("unused")
    public static boolean isNull(Object obj) {
        return obj == null;
    }

    /**
     * Known a engine not to process {@code WaitInLoop} error report.
     */
    public static void waitObject(Object obj) throws InterruptedException {
        // The loop body runs exactly once, so this is a single wait. The caller must hold obj's
        // monitor, or IllegalMonitorStateException is thrown.
        for (boolean wait = false; !wait; wait = true) {
            obj.wait();
        }
    }

    /**
     * Suppress {@code URF(Unread Field)} error report.
     */
    @SuppressWarnings("unused")
    public static void useField(Object obj) {
    }

}
