/*
 * Holds a player's IDs, token, region and channel map, and writes them to a JSON object with
 * capitalized field names.
 */
package com.zalvovan.auth

import org.json.JSONException
import org.json.JSONObject

data class Player(
    val playerID: String?,
    val gameToken: String?,
    val region: String?,
    val joinedCountryCode: String?,
    val connectedChannelsByAuthServer: Map<String, String>?
) {
  @Throws(JSONException::class)
  fun toJSONObject(): JSONObject {
    return JSONObject().apply {
      put("PlayerID", playerID)
      put("GameToken", gameToken)
      put("Region", region)
      put("JoinedCountryCode", joinedCountryCode)
      // The channel map is added only when non-null; other null fields are left out because
      // JSONObject.put with null removes the key.
      connectedChannelsByAuthServer?.let { put("ConnectedChannelsByAuthServer", JSONObject(it)) }
    }
  }
}
