package com.ea.eadp.foundation;

/**
 * An error handed to the native side: a code and the reason in words.
 */
public abstract class Error
{
    protected Error(int code, String reason)
    {
        m_code = code;
        m_reason = reason;
    }

    public int getCode()
    {
        return m_code;
    }

    public String getReason()
    {
        return m_reason;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + m_code + "): " + m_reason;
    }

    private final int m_code;
    private final String m_reason;
}
