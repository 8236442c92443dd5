package com.zalvovan.plugin;

import android.net.Uri;

/** A part that answers the game's deep links (nm + game code) whose authority is its name. */
public interface IDeepLink {
    void onDeepLink(Uri uri);
}
