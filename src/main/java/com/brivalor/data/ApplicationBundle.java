package com.brivalor.data;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

public abstract class ApplicationBundle
{
    /**
     * Brings the language to lower case. Without one, the bundle gets the language of the device's
     * current locale.
     */
    public static void normalize(Context context, Bundle bundle)
    {
        Locale deviceLocale = context.getResources().getConfiguration().getLocales().get(0);
        String language = bundle.getString("Language_ISO639-1", deviceLocale.getLanguage());
        bundle.putString("Language_ISO639-1", language.toLowerCase(Locale.ROOT));
    }
}
