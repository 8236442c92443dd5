package net.zalvovan.m.billing.raven.logger

import com.zalvovan.logger.LogContext
import net.zalvovan.m.billing.raven.refer.IAP

/**
 * The kit logger of purchases: its entries carry the "IAP" kit and the plug-in's version.
 */
class GooglePlayLogger : com.zalvovan.logger.Logger(null, LogContext("IAP", IAP.getVersion()))
