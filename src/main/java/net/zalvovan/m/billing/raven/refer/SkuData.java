package net.zalvovan.m.billing.raven.refer;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item list request to the catalogue: the game, the player and the store, and which items:
 * the kind type ("D" the general items, "P" the subscriptions, "ALL" every kind), for a world and
 * a character when they are set.
 */
public class SkuData {
    private String storeType = "googleplay";
    private String gameCode;
    private String playerId;
    private String kindType = "D";
    private String worldId = "";
    private String characterId = "";

    public SkuData() {
        gameCode = ConfigurationImpl.getInstance().getGameCode();
        playerId = SessionImpl.getInstance().getPlayerID();
    }

    public SkuData(String storeType) {
        this();
        this.storeType = storeType;
    }

    public String getKindType() {
        return kindType;
    }

    public void setKindType(String kindType) {
        this.kindType = kindType;
    }

    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("gameCode", gameCode);
            json.put("playerId", playerId);
            json.put("storeType", storeType);
            json.put("kindType", kindType);
            json.put("worldId", worldId);
            json.put("characterId", characterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
