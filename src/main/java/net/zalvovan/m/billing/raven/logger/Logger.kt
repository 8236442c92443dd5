/*
 * Static logging facade in which each call builds a new GooglePlayLogger and forwards the message;
 * the error-style calls also pass an error code and an optional data map.
 */
package net.zalvovan.m.billing.raven.logger

object Logger {

    @JvmStatic
    fun d(message: String) {
        val logger = GooglePlayLogger()
        logger.d(message)
    }

    @JvmStatic
    fun i(message: String) {
        val logger = GooglePlayLogger()
        logger.d(message)
    }

    @JvmStatic
    fun w(message: String, errorCode: String, logData: Map<String, Any?>? = null) {
        val logger = GooglePlayLogger()
        // Null logData stays null; otherwise its entries are copied into a new HashMap before
        // forwarding.
        logger.e(message, errorCode, logData?.let { HashMap(it) })
    }

    @JvmStatic
    fun e(message: String, errorCode: String, logData: Map<String, Any?>? = null) {
        val logger = GooglePlayLogger()
        logger.e(message, errorCode, logData?.let { HashMap(it) })
    }

    @JvmStatic
    fun setMarketContext() {
        // Tags every shared log entry with the Google Play market label
        com.zalvovan.logger.Logger.commonParams["labels.market"] = "GGL"
    }
}
