package com.zalvovan.logger;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import app.collections.i;
import app.collections.x;
import g.k;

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
     * Returns the model alone when the check passes. Otherwise it returns "manufacturer model",
     * e.g. "Acme" and "X1" give "Acme X1".
     */
    public final String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        i.b(model, "model");
        i.b(manufacturer, "manufacturer");
        boolean startsWithManufacturer = g.f0.i.n(model, manufacturer, false, 2, null);
        String result = model;
        if (!startsWithManufacturer) {
            x stringCompanion = x.a;
            String str = String.format("%s %s", Arrays.copyOf(new Object[]{manufacturer, model}, 2));
            i.b(str, "java.lang.String.format(format, *args)");
            result = str;
        }
        return result;
    }

    /**
     * Any enum constant not listed below reaches default and throws.
     */
    public final String convertLogLevel(LogLevel level) {
        i.f(level, "level");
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
                throw new k();
        }
        return str;
    }

    /**
     * A null context falls back to the process default locale. From API 24 the first entry of the
     * locale list is used. Older releases expose a single locale field.
     */
    public final Locale getCurrentLocale(Context context) {
        Locale locale;
        if (context != null) {
            Resources resources = context.getResources();
            i.b(resources, "context.resources");
            Configuration configuration = resources.getConfiguration();
            if (Build.VERSION.SDK_INT >= 24) {
                i.b(configuration, "context.resources.configuration");
                locale = configuration.getLocales().get(0);
                i.b(locale, "context.resources.configuration.locales.get(0)");
            } else {
                locale = configuration.locale;
                i.b(locale, "context.resources.configuration.locale");
            }
        } else {
            Locale defaultLocale = Locale.getDefault();
            i.b(defaultLocale, "Locale.getDefault()");
            locale = defaultLocale;
        }
        return locale;
    }

    public final long calculateDateAddingDate(Context context, long curTime, int addDate) throws ParseException {
        i.f(context, "context");
        Locale locale = getCurrentLocale(context);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", locale);
        // addDate * 86400 is computed as an int before widening, so addDate must stay within
        // ±24855 to avoid wrapping. With addDate 2, 172800 is subtracted from curTime.
        Date targetDate = new Date(curTime - ((long) (addDate * 86400)));
        // Formatting and reparsing with a day-only pattern drops the time of day. The result is
        // midnight of that date in the formatter's default time zone.
        Date parsedDate = formatter.parse(formatter.format(targetDate));
        i.b(parsedDate, "formatter.parse(formatte\u2026format(Date(targetDate)))");
        return parsedDate.getTime();
    }
}
