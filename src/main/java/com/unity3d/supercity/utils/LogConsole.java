package com.unity3d.supercity.utils;

import android.util.Log;

public final class LogConsole
{
    private String tag;
    private boolean showThreadInfo;

    private LogConsole()
    {

    }

    public LogConsole(Class theClass)
    {
        this(Utils.fileNameFor(theClass), false);
    }

    /**
     * @param showThreadInfo adds the current thread to each line, for code that runs off the UI thread
     */
    public LogConsole(String tag, boolean showThreadInfo)
    {
        this.tag = tag;
        this.showThreadInfo = showThreadInfo;
    }

    /**
     * Logs the name of the calling method.
     */
    public void log()
    {
        log(new Throwable().getStackTrace()[1].getMethodName());
    }

    public void log(String message, Object... params)
    {
        Log.d(tag, getLine(message, params));
    }

    public void logWarning(String message, Object... params)
    {
        Log.w(tag, getLine(message, params));
    }

    public void logError(String message, Object... params)
    {
        Log.e(tag, getLine(message, params));
    }

    public void reportError(Throwable throwable)
    {
        Report.error(tag, throwable);
    }

    private String getLine(String message, Object... params)
    {
        String line = getLogString(message, params);
        return showThreadInfo ? getThreadInfo() + " " + line : line;
    }

    public static void info(String tag, String message, Object... params)
    {
    }

    public static void warn(String tag, String message, Object... params)
    {
        Log.w(tag, getLogString(message, params));
    }

    public static void error(String tag, String message, Object... params)
    {
        Log.e(tag, getLogString(message, params));
    }

    /**
     * @param throwable The exception. See {@link Throwable#toString() Throwable.toString()} for available info
     *        retrieved when exception is dumped into the log
     */
    public static void error(String tag, Throwable throwable)
    {
        // The throwable must not be null.
        Log.e(tag, throwable.toString());
    }

    /**
     * The message is a String.format pattern: a specifier without a matching param throws, and
     * extra params are ignored. E.g. ("%s of %d", "a", 3) gives "a of 3".
     */
    private static String getLogString(String message, Object... params)
    {
        return String.format(message, params);
    }

    private static String getThreadInfo()
    {
        return Thread.currentThread().toString();
    }   
}
