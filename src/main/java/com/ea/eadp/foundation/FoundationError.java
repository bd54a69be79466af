package com.ea.eadp.foundation;

/**
 * An error raised by the foundation layer itself.
 */
public class FoundationError extends Error
{
    public interface Code
    {
        int SYSTEM_UNEXPECTED = 1;
    }

    public FoundationError(int code, String reason)
    {
        super(code, reason);
    }
}
