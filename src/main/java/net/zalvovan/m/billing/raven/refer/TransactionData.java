package net.zalvovan.m.billing.raven.refer;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction as the game asks the billing server for it (regist, verify, the pay pages): the
 * game, the player (platform "NM") and the store, the item and the mode of the flow, the world,
 * and further parameters (e.g. userLevel, reserved). The player and game are those of the session
 * when it is made.
 */
public class TransactionData implements Serializable {
    static final long serialVersionUID = 800120L;

    private String gameCode;
    private String platformId;
    private String platformCode = "NM";
    private String storeType = "googleplay";
    private String itemId = "";
    private String modeFlag = "";
    private String worldId = "";
    private final Map<String, String> params = new LinkedHashMap<>();

    public TransactionData() {
        gameCode = ConfigurationImpl.getInstance().getGameCode();
        platformId = SessionImpl.getInstance().getPlayerID();
    }

    public TransactionData(String storeType) {
        this();
        this.storeType = storeType;
    }

    public String getGameCode() {
        return gameCode;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setModeFlag(String modeFlag) {
        this.modeFlag = modeFlag;
    }

    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /** Every field, with the parameters beside them. */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("gameCode", gameCode);
            json.put("platformId", platformId);
            json.put("platformCode", platformCode);
            json.put("storeType", storeType);
            json.put("itemId", itemId);
            json.put("modeFlag", modeFlag);
            json.put("worldId", worldId);
            for (Map.Entry<String, String> e : params.entrySet()) json.put(e.getKey(), e.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
