package com.zalvovan.log;

import static com.zalvovan.logger.LoggerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.core.LogImpl;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.log.impl.AppOpenLogManager;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.LogPaths;
import com.zalvovan.server.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CommonLogTest {
    private PlatformServer server;
    private Activity activity;
    private final String id = UUID.randomUUID().toString();
    private final long start = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static String elements() {
        String[] box = new String[1];
        CommonLog.getElements(e -> box[0] = e);
        return box[0];
    }

    /** The elements the bridge gave the game last on an update. */
    private static String updated() {
        Object[] args = NativeCalls.last("nativeOnUpdateCommonLogElements");
        return args == null ? null : (String) args[0];
    }

    /** The logs the server kept at that path, since this test began, that mention the text. */
    private List<JSONObject> logs(String path, String text) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (LogPaths.logs) {
            for (JSONObject log : LogPaths.logs) {
                if (log.optString("path").equals(path) && log.optLong("logTime") >= start && log.toString().contains(text)) list.add(log);
            }
        }
        return list;
    }

    @Test
    public void elementsReachTheListenerWhenThePlayersDataChanges() throws Exception {
        SessionTest.create(activity);
        NativeCalls.clear();
        PluginZalvovanSJava.InitSDK();
        PluginZalvovanSJava.SetWorldID(id);
        assertTrue(await(10_000, () -> updated() != null && updated().contains(id)));
        JSONObject elements = new JSONObject(updated());
        assertEquals(Session.getInstance().getPlayerID(), elements.getString("playerId"));
        assertTrue(elements.getString("logContext").startsWith("context-"));
    }

    @Test
    public void characterIdTheGameSetsReachesTheElementsAndTheGameLogsContextUntilEmptied() throws Exception {
        SessionTest.create(activity);
        PluginZalvovanSJava.InitSDK();
        PluginZalvovanSJava.SetCharacterID(id);
        assertTrue(await(10_000, () -> updated() != null && updated().contains("\"characterId\":\"" + id)));
        PluginZalvovanSJava.SendGameLog("buyItem", "{\"item\":\"" + id + "\"}", 3, 1);
        assertTrue(await(10_000, () -> !logs("/log/game", id).isEmpty()));
        assertEquals(id, logs("/log/game", id).get(0).getJSONObject("context").getString("characterId"));
        PluginZalvovanSJava.SetCharacterID("");
        assertTrue(await(10_000, () -> !updated().contains(id)));
        assertFalse(new JSONObject(updated()).has("characterId"));
    }

    @Test
    public void gameAndPlatformLogsReachTheServerWithTheirContexts() throws Exception {
        SessionTest.create(activity);
        assertTrue(await(10_000, () -> elements().contains("\"logContext\"") && CommonLogManager.getInstance().getPlatformLogContext() != null));
        // The game's logs come through the bridge as JSON; one that doesn't parse is dropped.
        PluginZalvovanSJava.SendGameLog("badItem", "{\"item\":\"" + id + "\"", 3, 1);
        PluginZalvovanSJava.SendGameLog("buyItem", "{\"item\":\"" + id + "\",\"detail\":{\"count\":2}}", 3, 1);
        LogImpl.getInstance().sendPlatformLog(6, 1, Collections.singletonMap("kitName", id));

        assertTrue(await(10_000, () -> !logs("/log/game", id).isEmpty() && !logs("/log/platform", id).isEmpty()));
        assertEquals(1, logs("/log/game", id).size());
        JSONObject game = logs("/log/game", id).get(0);
        assertEquals(Session.getInstance().getPlayerID(), game.getJSONObject("context").getString("playerId"));
        assertEquals("buyItem", game.getJSONObject("logData").getString("command"));
        assertEquals(2, game.getJSONObject("logData").getJSONObject("data").getJSONObject("detail").getInt("count"));
        JSONObject platform = logs("/log/platform", id).get(0);
        assertEquals(1, platform.getInt("logType"));
        assertEquals("AOS", platform.getJSONObject("context").getString("os"));
    }

    @Test
    public void createSessionSendsOneAppOpenLogAProcess() throws Exception {
        AppOpenLogManager.INSTANCE.setSentAppOpenLog(false);
        SessionTest.create(activity);
        SessionTest.create(activity);
        String appOpen = "\"I_LogDetailId\":6";
        assertTrue(await(10_000, () -> !logs("/log/origin", appOpen).isEmpty()));
        assertFalse(await(500, () -> logs("/log/origin", appOpen).size() > 1));
        assertEquals("marvelfr", logs("/log/origin", appOpen).get(0).getJSONObject("logData").getJSONObject("I_LogDes").getString("GameCode"));
    }

    @Test
    public void zoneChangeSendsItsLogExceptForTheRealZone() throws Exception {
        SessionTest.create(activity);
        String zone = Configuration.getZone();
        try {
            Configuration.setZone(id);
            assertTrue(await(10_000, () -> !logs("/log/origin", "\"zone\":\"" + id).isEmpty()));
            Configuration.setZone("real");
            assertFalse(await(500, () -> !logs("/log/origin", "\"zone\":\"real").isEmpty()));
        } finally {
            Configuration.setZone(zone);
        }
    }

    @Test
    public void answerKeyedByAPostfixTheSettingsLackGivesNoContext() throws Exception {
        server.route("POST", "/test/log/logcontext", r -> PlatformServer.Response.json(new JSONObject()
                .put("resultCode", 1).put("postfix", 99).put("logContextGameKey", "a").put("logContextPlatformKey", "b")));
        String url = server.constants.put("logContextUrl", server.url() + "/test/log");
        try {
            SessionTest.create(activity);
            Session.getInstance().resetSession();
            assertTrue(await(10_000, () -> !server.received("/test/log/logcontext").isEmpty()));
            assertFalse(await(500, () -> elements().contains("\"logContext\"")));
        } finally {
            server.constants.put("logContextUrl", url);
        }
    }
}
