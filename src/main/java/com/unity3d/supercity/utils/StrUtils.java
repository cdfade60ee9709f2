/*
 * String helpers, where isBlank treats null, empty and whitespace-only strings as blank.
 */
package com.unity3d.supercity.utils;

public abstract class StrUtils
{
    public static boolean isBlank(String str) 
    {
        return str == null || str.trim().length() == 0;
    }
    
    private StrUtils()
    {
        
    }
}
