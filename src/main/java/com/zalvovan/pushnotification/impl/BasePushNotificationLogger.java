package com.zalvovan.pushnotification.impl;

import com.zalvovan.Configuration;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.logger.LogConst;
import com.zalvovan.logger.LogContext;
import com.zalvovan.logger.Logger;
import com.zalvovan.util.Utils;

import g.f0.i;
import g.q;
import g.v.x;

import java.util.HashMap;

/**
 * Logger tagged with the "PushNotification" context. Every entry carries the player, session and
 * device fields built below.
 */
public class BasePushNotificationLogger extends Logger {

  /**
   * Without a correlation id, null is passed to the other constructor.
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
    // Zone names are mapped for the log: "dev" becomes "cp-dev" and "real" becomes "prod". Any
    // other zone is sent unchanged.
    String zone = Configuration.getZone();
    if (i.h(zone, "dev", true)) {
      zone = "cp-dev";
    } else if (i.h(zone, "real", true)) {
      zone = "prod";
    }

    // Session and configuration getters run on every call, so the values follow the current login.
    return x.e(
            q.a(LogConst.contextKey("playerId"), SessionImpl.getInstance().getPlayerID()),
            q.a(LogConst.contextKey("worldId"), SessionImpl.getInstance().getWorld()),
            q.a(LogConst.contextKey("region"), SessionImpl.getInstance().getRegion()),
            q.a(LogConst.contextKey("zone"), zone),
            q.a(LogConst.contextKey("language"), ConfigurationImpl.getInstance().getLanguage()),
            q.a(LogConst.contextKey("joinedCountryCode"), SessionImpl.getInstance().getJoinedCountryCode()),
            q.a(LogConst.contextKey("countryCode"), SessionImpl.getInstance().getCountryCode()),
            q.a(LogConst.contextKey("gameCode"), ConfigurationImpl.getInstance().getGameCode()),
            q.a(LogConst.contextKey("udid"), Utils.getAndroidID(ActivityManager.getInstance().getApplicationContext()))
            );
  }

}
