package com.ea.eadp.foundation;

/**
 * Tagged logging for the EADP SDK classes. The format is applied only when arguments are given, so
 * a '%' in a plain message is printed as is. A Throwable as the last argument is logged with its
 * stack trace.
 */
public final class Log
{
    public static void verbose(String tag, String format, Object... args)
    {
        write(android.util.Log.VERBOSE, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args)
    {
        write(android.util.Log.DEBUG, tag, format, args);
    }

    public static void info(String tag, String format, Object... args)
    {
        write(android.util.Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args)
    {
        write(android.util.Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args)
    {
        write(android.util.Log.ERROR, tag, format, args);
    }

    private static void write(int priority, String tag, String format, Object... args)
    {
        String text = args.length > 0 ? String.format(format, args) : format;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable)
        {
            text += '\n' + android.util.Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        android.util.Log.println(priority, tag, text);
    }

    private Log()
    {
    }
}
