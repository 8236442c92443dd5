/*
 * The billing server on the server stand-in: the game's item catalogue (items(): what the platform
 * sells for a game, by store), the transactions it registers for a signed-in player (ids starting
 * with 6, the proxy's) and verifies against the purchases sent back, and the subscriptions those
 * verified purchases started, answered by player or by purchase token; the fraud page checks a
 * player's purchases. The constants hold the billing settings of the game (the player-id cipher's
 * key and IV, the fraud page); the device's meta-data points the billing proxy and the catalogue at
 * /billing.
 */
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class BillingPaths {
    /** A catalogue item; kindType D (general), P (subscription, with a group) or Y (YouTube reward). */
    public static final class Item {
        final String itemId;
        final String productId;
        final String name;
        final String amount;
        final String currency;
        final String kindType;
        final String groupId;
        final int groupLevel;

        public Item(String itemId, String productId, String name, String amount, String currency, String kindType,
                    String groupId, int groupLevel) {
            this.itemId = itemId;
            this.productId = productId;
            this.name = name;
            this.amount = amount;
            this.currency = currency;
            this.kindType = kindType;
            this.groupId = groupId;
            this.groupLevel = groupLevel;
        }

        JSONObject toJSON() throws Exception {
            JSONObject json = new JSONObject()
                    .put("PRODUCT_NO", itemId)
                    .put("STORE_PRODUCT_NO", productId)
                    .put("PRODUCT_NAME", name)
                    .put("AMOUNT", amount)
                    .put("CURRENCY_CD", currency)
                    .put("PRODUCT_TYPE_CD", kindType.equals("P") ? "SSP" : "IAP")
                    .put("KIND_TYPE", kindType);
            if (kindType.equals("P")) json.put("SUBSCRIPTION_GROUP_ID", groupId).put("SUBSCRIPTION_GROUP_LEVEL", groupLevel);
            return json;
        }
    }

    private static final class Transaction {
        final long id;
        final String gameCode;
        final String playerId;
        final Item item;
        String purchaseToken;

        Transaction(long id, String gameCode, String playerId, Item item) {
            this.id = id;
            this.gameCode = gameCode;
            this.playerId = playerId;
            this.item = item;
        }
    }

    /** The items of each game (game code) on Google Play. */
    private static final Map<String, List<Item>> catalogues = new ConcurrentHashMap<>();
    /** The application (package) of each game on Google Play. */
    private static final Map<String, String> applications = new ConcurrentHashMap<>();
    private static final Map<Long, Transaction> transactions = new ConcurrentHashMap<>();
    private static final List<JSONObject> subscriptions = new CopyOnWriteArrayList<>();
    private static final AtomicLong nextId = new AtomicLong(600000000000000001L);

    static {
        applications.put("marvelfr", "com.zalvovan.marvelfr");
        items("marvelfr").add(new Item("1001", "marvelfr.gem100", "100 gems", "1200", "KRW", "D", "", 0));
        items("marvelfr").add(new Item("1002", "marvelfr.gem550", "550 gems", "5500", "KRW", "D", "", 0));
        items("marvelfr").add(new Item("2001", "marvelfr.pass.monthly", "monthly pass", "9900", "KRW", "P", "pass", 1));
    }

    private BillingPaths() {
    }

    /** The game's catalogue, which the host may add to. */
    public static List<Item> items(String gameCode) {
        return catalogues.computeIfAbsent(gameCode, g -> new CopyOnWriteArrayList<>());
    }

    static void install(PlatformServer server) {
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        server.constants.put("iapKey", Base64.getEncoder().encodeToString(key));
        server.constants.put("iapIv", Base64.getEncoder().encodeToString(iv));
        server.constants.put("fraudFrontUrl", server.url() + "/billing/fraud");
        server.constants.put("excludeSubscriptionResult", "0,4,8,10,102");
        server.constants.put("iapRemainPendingResult", "false");

        server.route("POST", "/billing/product/product_list_select", BillingPaths::catalogue);
        server.route("POST", "/billing/v1/regist", BillingPaths::regist);
        server.route("POST", "/billing/v1/verify", BillingPaths::verify);
        server.route("POST", "/billing/googleplay/subscriptions", BillingPaths::subscriptionStatus);
        server.route("POST", "/billing/googleplay/verify", BillingPaths::subscriptionVerify);
        server.route("GET", "/billing/fraud", BillingPaths::fraudPage);
    }

    private static PlatformServer.Response answer(int resCode, String resMsg) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("resCode", resCode).put("resMsg", resMsg));
    }

    /** The items of the request's game and kind ("ALL" every kind), when it asks for Google Play's. */
    private static PlatformServer.Response catalogue(PlatformServer.Request r) throws Exception {
        JSONObject request = r.json();
        if (!"googleplay".equals(request.optString("storeType"))) return answer(4, "unknown store " + request.optString("storeType"));
        String kindType = request.optString("kindType", "D");
        JSONArray list = new JSONArray();
        for (Item item : items(request.optString("gameCode"))) {
            if (kindType.equals("ALL") || kindType.equals(item.kindType)) list.put(item.toJSON());
        }
        return PlatformServer.Response.json(new JSONObject().put("resCode", 0).put("resMsg", "success").put("productList", list));
    }

    /** The signed-in player of the request (headers PlayerId and AccessToken), or null. */
    private static String player(PlatformServer.Request r) {
        AuthPaths.Player player = AuthPaths.byToken(r.header("AccessToken"));
        return player != null && player.playerId.equals(r.header("PlayerId")) ? player.playerId : null;
    }

    private static PlatformServer.Response regist(PlatformServer.Request r) throws Exception {
        String playerId = player(r);
        if (playerId == null) return answer(1, "not signed in");
        JSONObject request = r.json();
        String gameCode = request.optString("gameCode");
        Item item = null;
        for (Item i : items(gameCode)) if (i.itemId.equals(request.optString("itemId"))) item = i;
        if (item == null) return answer(4, "unknown item " + request.optString("itemId"));

        Transaction transaction = new Transaction(nextId.getAndIncrement(), gameCode, playerId, item);
        transactions.put(transaction.id, transaction);
        JSONObject json = new JSONObject()
                .put("resCode", 0)
                .put("transactionId", String.valueOf(transaction.id))
                .put("applicationId", applications.getOrDefault(gameCode, ""))
                .put("productId", item.productId)
                .put("itemId", item.itemId)
                .put("kindType", item.kindType)
                .put("currencyUnit", item.currency)
                .put("Etc01", new JSONObject().put("amount", item.amount));
        if (item.kindType.equals("P")) json.put("subscriptionGroupId", item.groupId).put("subscriptionGroupLevel", item.groupLevel);
        return PlatformServer.Response.json(json);
    }

    /**
     * Each purchase sent back is checked against its registered transaction: result 0 (verified),
     * 5 (no such transaction of this player) or 6 (another product). A verified subscription starts
     * the player's subscription of its group.
     */
    private static PlatformServer.Response verify(PlatformServer.Request r) throws Exception {
        String playerId = player(r);
        if (playerId == null) return answer(1, "not signed in");
        JSONArray purchases = r.json().optJSONArray("purchases");
        JSONArray results = new JSONArray();
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            JSONObject purchase = purchases.getJSONObject(i);
            Transaction transaction = transactions.get(purchase.optLong("transactionId"));
            int result = 0;
            if (transaction == null || !transaction.playerId.equals(playerId)) {
                result = 5;
            } else if (!transaction.item.productId.equals(purchase.optString("productId"))) {
                result = 6;
            } else if (transaction.purchaseToken == null) {
                transaction.purchaseToken = purchase.optString("purchaseToken");
                if (transaction.item.kindType.equals("P")) subscriptions.add(subscription(transaction));
            }
            results.put(new JSONObject()
                    .put("transactionId", String.valueOf(purchase.optLong("transactionId")))
                    .put("result", result)
                    .put("paymentState", result == 0 ? 1 : 0));
        }
        return PlatformServer.Response.json(new JSONObject().put("resCode", 0).put("resMsg", "success").put("results", results));
    }

    /**
     * The fraud page (mode FR) for the player of its query: its result link, which the page's script
     * loads, carries 0 with the player's transactions that verify found, or 1 for a player not signed in.
     */
    private static PlatformServer.Response fraudPage(PlatformServer.Request r) throws Exception {
        String gameCode = r.query.get("gameCode");
        AuthPaths.Player player = AuthPaths.players.get(String.valueOf(r.query.get("platformId")));
        int verified = 0;
        for (Transaction t : transactions.values()) if (player != null && t.playerId.equals(player.playerId) && t.purchaseToken != null) verified++;
        int code = player == null || player.gameToken == null ? 1 : 0;
        String message = code == 1 ? "not signed in" : "no suspected transaction, " + verified + " verified";
        String link = "nm" + gameCode + "://pay/result?resultCode=" + code + "&amp;resultMessage=" + message.replace(" ", "%20");
        return PlatformServer.Response.html("<html><head><title>Purchase check</title><script>location.href = document.links[0].href;</script>"
                + "</head><body><a href=\"" + link + "\">" + message + "</a></body></html>");
    }

    private static JSONObject subscription(Transaction t) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("gameCode", t.gameCode)
                .put("playerId", t.playerId)
                .put("storeType", "googleplay")
                .put("itemId", t.item.itemId)
                .put("productId", t.item.productId)
                .put("groupId", t.item.groupId)
                .put("groupLevel", t.item.groupLevel)
                .put("purchaseToken", t.purchaseToken)
                .put("originalPurchaseToken", t.purchaseToken)
                .put("subscriptionState", "active")
                .put("autoRenew", true)
                .put("startDate", now)
                .put("expiresDate", now + 30L * 24 * 3600 * 1000);
    }

    private static PlatformServer.Response subscriptions(List<JSONObject> list) throws Exception {
        return PlatformServer.Response.json(new JSONObject().put("resCode", 0).put("resMsg", "success")
                .put("resultData", new JSONObject().put("subscriptions", new JSONArray(list))));
    }

    /** The player's subscriptions, of one group when the request names it. */
    private static PlatformServer.Response subscriptionStatus(PlatformServer.Request r) throws Exception {
        String playerId = player(r);
        if (playerId == null) return answer(1, "not signed in");
        String groupId = r.json().optString("groupId");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : subscriptions) {
            if (s.getString("playerId").equals(playerId) && (groupId.isEmpty() || groupId.equals(s.getString("groupId")))) list.add(s);
        }
        return subscriptions(list);
    }

    /** The subscriptions started by the purchase tokens sent, whoever's they are. */
    private static PlatformServer.Response subscriptionVerify(PlatformServer.Request r) throws Exception {
        if (player(r) == null) return answer(1, "not signed in");
        JSONArray tokens = r.json().optJSONArray("subscriptions");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            String token = tokens.getJSONObject(i).optString("purchaseToken");
            for (JSONObject s : subscriptions) if (s.getString("purchaseToken").equals(token)) list.add(s);
        }
        return subscriptions(list);
    }
}
