package com.brivalor.data;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

public abstract class StationBundle
{
    /**
     * Brings the language to lower case and the country to upper case. An absent key stays absent.
     */
    public static void normalize(Context context, Bundle bundle)
    {
        String language = bundle.getString("Language_ISO639-1");
        if (language != null)
        {
            bundle.putString("Language_ISO639-1", language.toLowerCase(Locale.ROOT));
        }

        String country = bundle.getString("Country_ISO3166-2");
        if (country != null)
        {
            bundle.putString("Country_ISO3166-2", country.toUpperCase(Locale.ROOT));
        }
    }
}
