/*
 * Logger set up for push notification events. Both constructors tag entries with a fixed
 * LogContext name and version. makeDefaultContext supplies the fields attached to entries, reading
 * them from the session, the configuration and the device id each time it is called.
 */
package com.zalvovan.pushnotification.impl;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.HashMap;

public class BasePushNotificationLogger extends Logger {

  /**
   * Passes a null correlation id to the base class.
   */
  public BasePushNotificationLogger() {
    this(null);
  }

  public BasePushNotificationLogger(String correlationId) {
    super(correlationId, new LogContext("PushNotification", "4.7.0.2.2"));
  }

  /*
   * Override for Logger
   * */
  @Override
  public HashMap<String, Object> makeDefaultContext() {
    // Maps zone names for the logs, ignoring case: "Dev" becomes "cp-dev" and "REAL" becomes
    // "prod". Any other value, null included, passes through unchanged.
    String zone = Configuration.getZone();
    if (StringsKt.equals(zone, "dev", true)) {
      zone = "cp-dev";
    } else if (StringsKt.equals(zone, "real", true)) {
      zone = "prod";
    }

    // Values are read fresh on each call, so they follow the current session. Each key is wrapped
    // by LogConst.contextKey.
    return MapsKt.hashMapOf(
            TuplesKt.to(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID()),
            TuplesKt.to(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld()),
            TuplesKt.to(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion()),
            TuplesKt.to(LogConst.contextKey("zone"), zone),
            TuplesKt.to(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage()),
            TuplesKt.to(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode()),
            TuplesKt.to(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode()),
            TuplesKt.to(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode()),
            TuplesKt.to(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()))
            );
  }

}
