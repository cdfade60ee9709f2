package com.unity3d.supercity.utils;

/**
 * Routes reports to the error log only; message and params follow LogConsole's String.format
 * rules.
 */
public final class Report
{
    private Report()
    {
        
    }
    
    public static void error(String tag, String message, Object... params)
    {
        LogConsole.error(tag, message, params);
    }

    /**
     * @param throwable The exception to report. See {@link Throwable#toString() Throwable.toString()} for
     *        available info which is automatically retrieved for the report
     */
    public static void error(String tag, Throwable throwable)
    {
        LogConsole.error(tag, throwable);
    }
}
