/*
 * Static helpers logging through java.util.logging under the source class's name; error logs at
 * SEVERE with the exception's stack trace.
 */
package com.obravan.libraries.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
    public static void error(Class<?> source, Exception e)
    {
        Logger.getLogger(source.getName()).log(Level.SEVERE, e.toString(), e);
    }
    
    public static void info(Class<?> source, String message)
    {
        Logger.getLogger(source.getName()).info(message);
    }
}
