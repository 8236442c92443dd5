package com.zalvovan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.logger.LoggerTest;
import com.zalvovan.marvelfr.PluginZalvovanSJava;
import com.zalvovan.server.PlatformServer;
import com.zalvovan.server.ProfilePaths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private PlatformServer server;
    private GameActivity activity;
    private String playerId;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
        SessionTest.signIn();
        playerId = Session.getInstance().getPlayerID();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Runs an accepted action and gives what the profile listener hears for it. */
    private static Map<String, Object> execute(int action, Map<String, Object> map) throws Exception {
        Result[] box = new Result[1];
        Map<String, Object>[] heard = new Map[1];
        Profile.setProfileListener((a, m) -> {
            heard[0] = m;
            box[0] = (Result) m.get("result");
        });
        assertEquals(1, Profile.execute(action, map));
        assertTrue(SessionTest.await(box).isSuccess());
        return heard[0];
    }

    /** The server's answer, then the same from the local store with nothing sent. */
    private Object fromServerThenStore(int action, Map<String, Object> map) throws Exception {
        Object fromServer = execute(action, map).get("resultData");
        int sent = server.received("/profile-api").size();
        map.put("cache", true);
        assertEquals(fromServer, execute(action, map).get("resultData"));
        assertEquals(sent, server.received("/profile-api").size());
        return fromServer;
    }

    @Test
    public void characterIdThenTagIsStoredAndRequestedBack() throws Exception {
        int sent = server.received("/profiles/tag").size();
        PluginZalvovanSJava.SetCharacterID("hero_01");
        PluginZalvovanSJava.SetTag("hero_01");
        assertTrue(LoggerTest.await(10_000, () -> server.received("/profiles/tag").size() > sent));
        assertEquals("hero_01", NetworkExtensionCache.getInstance().get("NMCharacterID"));

        NativeCalls.clear();
        PluginZalvovanSJava.RequestTag();
        assertEquals("hero_01", SessionTest.awaitNative("nativeOnRequestTag")[0]);
    }

    @Test
    public void tagsBreakingTheRulesGiveNegativeCodesAndSendNothing() throws Exception {
        int sent = server.received("/profiles/tag").size();
        assertEquals(-29, Profile.execute(3, map("tag", String.join("", Collections.nCopies(61, "a")))));
        assertEquals(-17, Profile.execute(3, map("tag", "hero_01", "characterId", "Hero")));
        Session.getInstance().resetSession();
        assertEquals(-1, Profile.execute(3, map("tag", "hero_01")));
        assertEquals(sent, server.received("/profiles/tag").size());
    }

    @Test
    public void tagWithAnotherPlayersTokenIsAServerError() throws Exception {
        AuthDataManager.INSTANCE.setGameToken(activity, "not-a-token");
        Result[] box = new Result[1];
        Profile.setProfileListener((a, m) -> box[0] = (Result) m.get("result"));
        assertEquals(1, Profile.execute(3, map("tag", "hero_01")));
        assertEquals(65538, SessionTest.await(box).getCode());
        assertTrue(box[0].getMessage().contains("2001"));
    }

    @Test
    public void characterDetailsComeFromTheServerThenFromTheStore() throws Exception {
        ProfilePaths.putCharacter(new JSONObject().put("playerId", playerId).put("characterId", "hero_01")
                .put("worldId", "w1").put("profileName", "Hero").put("lv", 7)
                .put("guildSummary", new JSONObject().put("guildId", "g5").put("guildName", "Knights")));
        List<Map<String, Object>> characters = (List<Map<String, Object>>) fromServerThenStore(5, map("playerId", playerId));
        assertEquals("Hero", characters.get(0).get("profileName"));
        assertEquals("Knights", ((Map<String, Object>) characters.get(0).get("guildSummary")).get("guildName"));
    }

    @Test
    public void guildDetailsComeFromTheServerThenFromTheStore() throws Exception {
        ProfilePaths.putGuild(new JSONObject().put("guildId", "g6").put("worldId", "w1").put("name", "Knights").put("limit", 30));
        Map<String, Object> guild = (Map<String, Object>) fromServerThenStore(6, map("guildId", "g6", "worldId", "w1"));
        assertEquals(30, guild.get("limit"));
    }

    @Test
    public void guildMembersComeFromTheServerThenFromTheStore() throws Exception {
        ProfilePaths.putGuild(new JSONObject().put("guildId", "g7").put("worldId", "w1").put("name", "Knights")
                .put("members", new JSONArray().put(new JSONObject().put("playerId", playerId).put("characterId", "hero_01").put("lv", 7))));
        Map<String, Object> guild = (Map<String, Object>) fromServerThenStore(7, map("guildId", "g7"));
        assertEquals("hero_01", ((List<Map<String, Object>>) guild.get("members")).get(0).get("characterId"));
    }

    @Test
    public void extraValueComesFromTheServerThenFromTheStore() throws Exception {
        ProfilePaths.putExtraValue(new JSONObject().put("extraKey", "season.8").put("worldId", "w1").put("extraInfo", "{\"rank\":3}"));
        Map<String, Object> extra = (Map<String, Object>) fromServerThenStore(8, map("extraKey", "season.8", "worldId", "w1"));
        assertEquals("{\"rank\":3}", extra.get("extraInfo"));
    }

    @Test
    public void storeWithNothingSavedAnswersWithoutResultData() throws Exception {
        assertFalse(execute(8, map("extraKey", "never.saved", "cache", true)).containsKey("resultData"));
    }
}
