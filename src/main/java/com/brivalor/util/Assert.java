package com.brivalor.util;

/**
 * A failed assertion is logged as an error and does not throw, so the caller goes on and reports
 * its own result.
 */
public abstract class Assert
{
    public static String TAG = Assert.class.getSimpleName();

    public static void assertTrue(String message, boolean condition)
    {
        if (!condition)
        {
            Log.e(TAG, "Assertion failed: " + message);
        }
    }

    public static void assertNotNull(Object object)
    {
        if (object == null)
        {
            Log.e(TAG, "Assertion failed: the object is null.");
        }
    }

    public static void fail(Throwable throwable)
    {
        Log.e(TAG, "Assertion failed: " + android.util.Log.getStackTraceString(throwable));
    }
}
