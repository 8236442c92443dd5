package net.zalvovan.crash.impl;

import android.content.Context;

class ResourceUtils {
    /**
     * The id of the app's string resource of that name, or 0 when there is none.
     */
    static int getStringByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
