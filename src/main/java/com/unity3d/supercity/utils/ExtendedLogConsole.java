/*
 * Binds one fixed tag to a logger so callers pass only the message. Each method forwards that tag
 * with its arguments to the matching static LogConsole method.
 */
package com.unity3d.supercity.utils;

public class ExtendedLogConsole
{
    private final String logTag;

    public ExtendedLogConsole(Class theClass)
    {
        // The tag is the simple class name without its package, so com.example.Foo gives Foo.
        this(theClass.getSimpleName());
    }

    public ExtendedLogConsole(String logTag)
    {
        this.logTag = logTag;
    }

    public void info(String message, Object... params)
    {
        LogConsole.info(this.logTag, message, params);
    }

    public void warn(String message, Object... params)
    {
        LogConsole.warn(this.logTag, message, params);
    }

    public void error(String message, Object... params)
    {
        LogConsole.error(this.logTag, message, params);
    }

    /**
     * Only the throwable's toString() text is logged, so no stack trace appears.
     */
    public void error(Throwable throwable)
    {
        LogConsole.error(this.logTag, throwable);
    }
}
