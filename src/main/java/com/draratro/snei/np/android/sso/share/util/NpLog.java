/*
 * Static logging facade that prefixes each message with a bracketed tag and forwards it to a
 * commons-logging Log set through setLog; until one is set, every call does nothing. The short
 * methods d, e, i, v, w and wtf map onto debug, error, info, trace, warn and fatal, and isLoggable
 * maps android.util.Log level constants the same way. The trace, error and debug helpers walk the
 * current stack to find the frame that called into NpLog, prepend its line number and method name,
 * may derive the tag from that frame's class, and format the message before passing it to v, e or
 * d.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.text.TextUtils;

import org.apache.commons.logging.Log;

/**
 * Wrapper around a commons-logging {@link Log}.
 *
 */
public class NpLog {
    /**
     * Shared by every static method; while it is null each level method returns without building a
     * message.
     */
    private static Log log = null;

    public static NpLog INSTANCE = new NpLog();

    private NpLog() {
    }

    /**
     * Replaces the target for all later calls; passing null turns logging off again.
     */
    public static void setLog(Log l) {
        log = l;
    }

    /**
     * Builds "[tag] msg"; a null or empty tag still leaves the brackets, e.g. tag null and msg "x"
     * gives "[] x", and a null msg is appended as the text null.
     */
    private static String formatMessage(String tag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (!TextUtils.isEmpty(tag)) {
            sb.append(tag);
        }
        sb.append("] ").append(msg);
        return sb.toString();
    }

    public static void d(String tag, String msg) {
        if (log != null) {
            log.debug(formatMessage(tag, msg));
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (log != null) {
            log.debug(formatMessage(tag, msg), t);
        }
    }

    public static void e(String tag, String msg) {
        if (log != null) {
            log.error(formatMessage(tag, msg));
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (log != null) {
            log.error(formatMessage(tag, msg), t);
        }
    }

    public static void i(String tag, String msg) {
        if (log != null) {
            log.info(formatMessage(tag, msg));
        }

    }

    public static void i(String tag, String msg, Throwable t) {
        if (log != null) {
            log.info(formatMessage(tag, msg), t);
        }

    }

    public static void v(String tag, String msg) {
        if (log != null) {
            log.trace(formatMessage(tag, msg));
        }

    }

    public static void v(String tag, String msg, Throwable t) {
        if (log != null) {
            log.trace(formatMessage(tag, msg), t);
        }

    }

    public static void w(String tag, String msg) {
        if (log != null) {
            log.warn(formatMessage(tag, msg));
        }

    }

    public static void w(String tag, String msg, Throwable t) {
        if (log != null) {
            log.warn(formatMessage(tag, msg), t);
        }

    }

    public static void wtf(String tag, String msg) {
        if (log != null) {
            log.fatal(formatMessage(tag, msg));
        }

    }

    public static void wtf(String tag, String msg, Throwable t) {
        if (log != null) {
            log.fatal(formatMessage(tag, msg), t);
        }

    }

    /**
     * The tag is ignored; the answer comes only from the wrapped Log's enabled check for the
     * mapped level, and is false when no Log is set or the level is not one of the six
     * android.util.Log constants.
     */
    public static boolean isLoggable(String tag, int level) {
        boolean isLoggable = false;
        if (log != null) {
            switch (level) {
                case android.util.Log.VERBOSE:
                    isLoggable = log.isTraceEnabled();
                    break;
                case android.util.Log.DEBUG:
                    isLoggable = log.isDebugEnabled();
                    break;
                case android.util.Log.INFO:
                    isLoggable = log.isInfoEnabled();
                    break;
                case android.util.Log.WARN:
                    isLoggable = log.isWarnEnabled();
                    break;
                case android.util.Log.ERROR:
                    isLoggable = log.isErrorEnabled();
                    break;
                // ASSERT is checked against the fatal level, at which wtf writes.
                case android.util.Log.ASSERT:
                    isLoggable = log.isFatalEnabled();
                    break;
                default:
                    break;
            }
        }

        return isLoggable;
    }

    /**
     * Returns the first frame that follows the first NpLog frame and belongs to another class,
     * i.e. the code that called a public NpLog method; frames before the first NpLog frame, such
     * as the getStackTrace call itself, are skipped because hitMe only turns true there. Returns
     * null when no such frame exists.
     */
    private static StackTraceElement getCallerElement() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements == null) {
            return null;
        }

        String npLogClassName = NpLog.class.getName();
        boolean hitMe = false;
        for (int i = 0; i < elements.length; i++) {
            StackTraceElement element = elements[i];
            String className = element.getClassName();
            if (hitMe) {
                if (!npLogClassName.equals(className)) {
                    return element;
                }
            } else {
                if (npLogClassName.equals(className)) {
                    hitMe = true;
                }
            }
        }

        return null;
    }

    private static String formatCallerPrefix(StackTraceElement element) {
        if (element == null) {
            return "";
        }

        StringBuilder ret = new StringBuilder();
        ret.append("[L").append(element.getLineNumber()).append("] ");
        ret.append(element.getMethodName()).append(": ");
        return ret.toString();
    }

    private static String getSimpleClassName(String className) {
        if (className == null) {
            return null;
        }

        // E.g. "a.b.Outer$Inner" gives "Outer$Inner", keeping the nested part, and a name with no
        // dot is returned whole.
        int pos = className.lastIndexOf(".");
        if (pos < 0) {
            pos = 0;
        } else {
            pos += 1;
        }
        return className.substring(pos);
    }

    public static void trace(String tag, String format, Object... args) {
        StackTraceElement element = getCallerElement();

        // An explicit tag wins; only a null tag is replaced by the caller's simple class name, and
        // it stays null if no caller frame was found.
        if (tag == null && element != null) {
            tag = getSimpleClassName(element.getClassName());
        }

        // With no format only the caller prefix is logged.
        if (format == null) {
            v(tag, formatCallerPrefix(element));
        } else {
            // A call with no extra arguments passes an empty array, not null, so the format still
            // goes through String.format, where %% becomes %; only an explicitly null array logs
            // the format text verbatim.
            if (args == null) {
                v(tag, formatCallerPrefix(element) + format);
            } else {
                // The message is built before v checks for a Log, so formatting runs even while
                // logging is off.
                v(tag, formatCallerPrefix(element) + String.format(format, args));
            }
        }
    }

    /**
     * An argument whose static type is String, or a null literal, binds to the String overload as
     * the more specific one; here the tag is the simple name of obj's runtime class, which is
     * empty for an anonymous class and null for a null obj, both giving "[]".
     */
    public static void trace(Object obj, String format, Object... args) {
        StackTraceElement element = getCallerElement();

        String tag = null;
        if (obj != null) {
            tag = obj.getClass().getSimpleName();
        }

        if (format == null) {
            v(tag, formatCallerPrefix(element));
        } else {
            if (args == null) {
                v(tag, formatCallerPrefix(element) + format);
            } else {
                v(tag, formatCallerPrefix(element) + String.format(format, args));
            }
        }
    }

    /**
     * Same tag, prefix and formatting rules as trace, logged at error level through e.
     */
    public static void error(String tag, String format, Object... args) {
        StackTraceElement element = getCallerElement();

        if (tag == null && element != null) {
            tag = getSimpleClassName(element.getClassName());
        }

        if (format == null) {
            e(tag, formatCallerPrefix(element));
        } else {
            if (args == null) {
                e(tag, formatCallerPrefix(element) + format);
            } else {
                e(tag, formatCallerPrefix(element) + String.format(format, args));
            }
        }
    }

    public static void error(Object obj, String format, Object... args) {
        StackTraceElement element = getCallerElement();

        String tag = null;
        if (obj != null) {
            tag = obj.getClass().getSimpleName();
        }

        if (format == null) {
            e(tag, formatCallerPrefix(element));
        } else {
            if (args == null) {
                e(tag, formatCallerPrefix(element) + format);
            } else {
                e(tag, formatCallerPrefix(element) + String.format(format, args));
            }
        }
    }

    /**
     * Same rules as trace, logged at debug level through d.
     */
    public static void debug(String tag, String format, Object... args) {
        StackTraceElement element = getCallerElement();

        if (tag == null && element != null) {
            tag = getSimpleClassName(element.getClassName());
        }

        if (format == null) {
            d(tag, formatCallerPrefix(element));
        } else {
            if (args == null) {
                d(tag, formatCallerPrefix(element) + format);
            } else {
                d(tag, formatCallerPrefix(element) + String.format(format, args));
            }
        }
    }

    public static void debug(Object obj, String format, Object... args) {
        StackTraceElement element = getCallerElement();

        String tag = null;
        if (obj != null) {
            tag = obj.getClass().getSimpleName();
        }

        if (format == null) {
            d(tag, formatCallerPrefix(element));
        } else {
            if (args == null) {
                d(tag, formatCallerPrefix(element) + format);
            } else {
                // The static format helper below makes the same String.format call as the other
                // branches.
                d(tag, formatCallerPrefix(element) + format(format, args));
            }
        }
    }

    /**
     * Throws IllegalFormatException for a bad pattern or mismatched arguments, and
     * NullPointerException for a null format.
     */
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

}
