/*
 * Helpers for the logger, reached through INSTANCE: a display name for the device built from build
 * properties, the text tag for a LogLevel, the locale of a Context, and a day-shifted timestamp
 * cut to the start of its day. Only calculateDateAddingDate depends on another helper; it calls
 * getCurrentLocale for its date formatter.
 */
package com.zalvovan.logger;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class LoggerUtil {
    public static final LoggerUtil INSTANCE = new LoggerUtil();

    private LoggerUtil() {
    }

    /**
     * Avoids repeating the maker's name. A model that already starts with the manufacturer
     * (case-sensitive) is returned as is; otherwise the two are joined by one space. With
     * manufacturer "Acme", model "Acme X1" stays "Acme X1" and model "X1" becomes "Acme X1".
     */
    public final String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Intrinsics.checkNotNullExpressionValue(model, "model");
        Intrinsics.checkNotNullExpressionValue(manufacturer, "manufacturer");
        boolean startsWithManufacturer = StringsKt.startsWith(model, manufacturer, false);
        String result = model;
        if (!startsWithManufacturer) {
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            String str = String.format("%s %s", Arrays.copyOf(new Object[]{manufacturer, model}, 2));
            Intrinsics.checkNotNullExpressionValue(str, "java.lang.String.format(format, *args)");
            result = str;
        }
        return result;
    }

    /**
     * Info maps to "INFO" and each other level to its upper-case name; the default branch throws
     * only for a value outside the five cases.
     */
    public final String convertLogLevel(LogLevel level) {
        Intrinsics.checkNotNullParameter(level, "level");
        String str = "VERBOSE";
        switch (level) {
            case Verbose:
                str = "VERBOSE";
                break;
            case Debug:
                str = "DEBUG";
                break;
            case Info:
                str = "INFO";
                break;
            case Warning:
                str = "WARNING";
                break;
            case Error:
                str = "ERROR";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return str;
    }

    /**
     * A null context falls back to the JVM default locale. From API 24 the first entry of the
     * configuration's locale list is used; before that, the single configuration.locale field.
     */
    public final Locale getCurrentLocale(Context context) {
        Locale locale;
        if (context != null) {
            Resources resources = context.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
            Configuration configuration = resources.getConfiguration();
            if (Build.VERSION.SDK_INT >= 24) {
                Intrinsics.checkNotNullExpressionValue(configuration, "context.resources.configuration");
                locale = configuration.getLocales().get(0);
                Intrinsics.checkNotNullExpressionValue(locale, "context.resources.configuration.locales.get(0)");
            } else {
                locale = configuration.locale;
                Intrinsics.checkNotNullExpressionValue(locale, "context.resources.configuration.locale");
            }
        } else {
            Locale defaultLocale = Locale.getDefault();
            Intrinsics.checkNotNullExpressionValue(defaultLocale, "Locale.getDefault()");
            locale = defaultLocale;
        }
        return locale;
    }

    /**
     * addDate is widened to long before it is multiplied, because 30 days is 2,592,000,000 ms,
     * which is past the int maximum of 2,147,483,647.
     */
    public final long calculateDateAddingDate(Context context, long curTime, int addDate) throws ParseException {
        Intrinsics.checkNotNullParameter(context, "context");
        Locale locale = getCurrentLocale(context);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", locale);
        // addDate days in milliseconds are added to curTime: with addDate -3, three days back.
        Date targetDate = new Date(curTime + ((long) addDate * 86400000L));
        // Formatting to yyyyMMdd and parsing back drops the time of day. The result is the start
        // of the target day in the formatter's default time zone, so a time of 15:30 comes back as
        // 00:00 of that day.
        Date parsedDate = formatter.parse(formatter.format(targetDate));
        Intrinsics.checkNotNullExpressionValue(parsedDate, "formatter.parse(formatte\u2026format(Date(targetDate)))");
        return parsedDate.getTime();
    }
}
