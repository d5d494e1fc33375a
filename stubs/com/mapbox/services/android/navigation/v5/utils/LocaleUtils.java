/*
 * Plain stand-in for the Mapbox navigation service's locale helper
 * (com.mapbox.services.android.navigation.v5.utils.LocaleUtils), written from the app's calls: answers
 * from the device's Locale.
 */
package com.mapbox.services.android.navigation.v5.utils;

import android.content.Context;

import com.mapbox.api.directions.v5.DirectionsCriteria;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleUtils {
    /** Countries whose road distances are in miles and feet. */
    private static final List<String> IMPERIAL_COUNTRIES = Arrays.asList("US", "LR", "MM");

    public Locale inferDeviceLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** DirectionsCriteria.IMPERIAL for the device's country if it uses miles, else METRIC. */
    public String getUnitTypeForDeviceLocale(Context context) {
        String country = inferDeviceLocale(context).getCountry();
        return IMPERIAL_COUNTRIES.contains(country) ? DirectionsCriteria.IMPERIAL : DirectionsCriteria.METRIC;
    }
}
