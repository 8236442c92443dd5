/*
 * Declares a contract for components given a Context, plus start/stop callbacks.
 */
package com.evrivel.ue4.lifecycle;

import android.content.Context;

public interface ContextLifecycle {

    public interface Callback2 {
        void onStart();

        void onStop();
    }

    void attachContext(Context context);

}
