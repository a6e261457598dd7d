package com.brivalor.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class ResourcesUtil
{
    public static String TAG = ResourcesUtil.class.getSimpleName();

    /**
     * @return The whole file as UTF-8 text, or an empty string when it can't be read.
     */
    public static String readFileContent(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Can't read " + file + ": " + e);
            return "";
        }
    }
}
