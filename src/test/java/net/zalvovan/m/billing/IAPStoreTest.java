package net.zalvovan.m.billing;

import static com.zalvovan.SessionTest.awaitNative;
import static net.zalvovan.m.billing.IAPTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.evrivel.ue4.GameActivity;
import com.zalvovan.AppEvents;
import com.zalvovan.Session;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.example.TermsHost;
import com.zalvovan.example.WebViewHost;
import com.zalvovan.marvelfr.PluginZalvovanSIAPJava;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Purchases against the tests' Play store (ShadowBillingClientBuilder). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBillingClientBuilder.class})
public class IAPStoreTest {
    @Before
    public void setUp() throws Exception {
        ShadowBillingClientBuilder.reset();
        Host.start();
        SessionTest.create(Robolectric.buildActivity(GameActivity.class).setup().get());
        NativeCalls.clear();
    }

    private static List<Purchase> remain(IAPResult[] result) throws Exception {
        Object[] box = new Object[2];
        IAP.getRemainTransactions((r, purchases) -> {
            box[1] = purchases;
            box[0] = r;
        });
        result[0] = await(box);
        @SuppressWarnings("unchecked") List<Purchase> purchases = (List<Purchase>) box[1];
        return purchases;
    }

    private static IAPResult consume(String verifyJson) throws Exception {
        Object[] box = new Object[1];
        IAP.consumeItems(new ConsumeData(true, verifyJson), r -> box[0] = r);
        return await(box);
    }

    private static void sellGems() throws Exception {
        ShadowBillingClientBuilder.sold.add(new SkuDetails("{\"productId\":\"marvelfr.gem100\",\"type\":\"inapp\",\"price\":\"₩1,200\","
                + "\"price_amount_micros\":1200000000,\"price_currency_code\":\"KRW\",\"title\":\"100 gems\"}"));
    }

    @Test
    public void itemListHasTheStorePrices() throws Exception {
        sellGems();
        PluginZalvovanSIAPJava.RequestSkuList();
        assertEquals("[{\"itemid\":\"1001\",\"localcurrency\":\"KRW\",\"price\":\"1200\",\"currencysymbol\":\"₩\",\"dispamount\":\"₩1,200\"}]",
                awaitNative("nativeOnGetSkuList")[0]);
    }

    @Test
    public void signInKeepsTheGameItemList() throws Exception {
        sellGems();
        SessionTest.signIn();
        String[] box = new String[1];
        for (int i = 0; i < 500 && box[0] == null; i++) {
            box[0] = PreferencesManager.read(RuntimeEnvironment.getApplication(), "ZalvovanS.IAP", "NM_IAP_SKU_LIST");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[{\"productCode\":\"1001\",\"dispAmount\":\"₩1,200\"}]", box[0]);
    }

    @Test
    public void remainWithNothingOwnedIsEmpty() throws Exception {
        PluginZalvovanSIAPJava.GetRemainTransactions();
        assertNotNull(awaitNative("nativeOnRemainTransation"));
    }

    @Test
    public void ownedPurchaseIsSavedConsumedOnPlayAndReturned() throws Exception {
        ShadowBillingClientBuilder.own("inapp", "marvelfr.gem100", "token-1");
        List<Purchase> purchases = remain(new IAPResult[1]);
        assertEquals(1, purchases.size());
        assertEquals("token-1", purchases.get(0).getToken());
        assertTrue(String.valueOf(purchases.get(0).getTransactionId()).startsWith("9"));
        assertEquals(1, DataManager.loadTransactions(RuntimeEnvironment.getApplication()).size());
        assertEquals("[token-1]", ShadowBillingClientBuilder.consumed.toString());
    }

    @Test
    public void consumeOfVerifiedTransactionRemovesIt() throws Exception {
        ShadowBillingClientBuilder.own("inapp", "marvelfr.gem100", "token-1");
        long id = remain(new IAPResult[1]).get(0).getTransactionId();
        IAPResult result = consume("{\"resCode\":0,\"results\":[{\"transactionId\":\"" + id + "\",\"result\":0}]}");
        assertEquals(0, result.getResponse());
        assertTrue(DataManager.loadTransactions(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void consumedSubscriptionIsLeftOutOfLaterRemains() throws Exception {
        ShadowBillingClientBuilder.own("subs", "marvelfr.pass.monthly", "token-s");
        long id = remain(new IAPResult[1]).get(0).getTransactionId();
        assertEquals("[token-s]", ShadowBillingClientBuilder.acknowledged.toString());
        consume("{\"resCode\":0,\"results\":[{\"transactionId\":\"" + id + "\",\"result\":0}]}");
        assertTrue(remain(new IAPResult[1]).isEmpty());
    }

    @Test
    public void paidPurchaseIsReportedAndKeptUntilConsume() throws Exception {
        sellGems();
        Host.logInGoogle("google-user-1");
        PluginZalvovanSIAPJava.Purchase(IAPTest.REGIST);
        Object[] purchase = awaitNative("nativeOnPurchase");
        assertEquals(true, purchase[0]);
        JSONObject json = new JSONArray((String) purchase[1]).getJSONObject(0);
        assertEquals(600000000000000100L, json.getLong("transactionId"));
        assertEquals("paid-marvelfr.gem100", json.getString("purchaseToken"));
        assertEquals("[paid-marvelfr.gem100]", ShadowBillingClientBuilder.consumed.toString());
        assertEquals(1, DataManager.loadTransactions(RuntimeEnvironment.getApplication()).size());

        PluginZalvovanSIAPJava.Consume("{\"resCode\":0,\"results\":[{\"transactionId\":\"600000000000000100\",\"result\":0}]}");
        assertEquals(0, awaitNative("nativeOnConsume")[0]);
        assertTrue(DataManager.loadTransactions(RuntimeEnvironment.getApplication()).isEmpty());
    }

    @Test
    public void subscriptionIsBoughtOnlyOnceItsStatusIsKept() throws Exception {
        ShadowBillingClientBuilder.sold.add(new SkuDetails("{\"productId\":\"marvelfr.pass.monthly\",\"type\":\"subs\",\"price\":\"₩9,900\","
                + "\"price_amount_micros\":9900000000,\"price_currency_code\":\"KRW\",\"title\":\"monthly pass\"}"));
        Host.logInGoogle("google-user-1");
        SessionTest.signIn();
        String regist = "{\"resCode\":0,\"transactionId\":\"600000000000000101\",\"applicationId\":\"com.zalvovan.marvelfr\",\"productId\":"
                + "\"marvelfr.pass.monthly\",\"itemId\":\"2001\",\"kindType\":\"P\",\"subscriptionGroupId\":\"pass\",\"subscriptionGroupLevel\":1}";
        PluginZalvovanSIAPJava.Purchase(regist);
        assertEquals(-8610120, awaitNative("nativeOnPurchaseFailed")[0]);

        Object[] box = new Object[1];
        IAP.getSubscriptionStatus((r, list) -> box[0] = r);
        assertTrue(((IAPResult) await(box)).isSuccess());
        PluginZalvovanSIAPJava.Purchase(regist);
        assertEquals(true, awaitNative("nativeOnPurchase")[0]);
        assertEquals("[paid-marvelfr.pass.monthly]", ShadowBillingClientBuilder.acknowledged.toString());
    }

    @Test
    public void purchaseLinkRegistersBuysVerifiesConsumesAndAnswersByLink() throws Exception {
        sellGems();
        Host.logInGoogle("google-user-1");
        SessionTest.signIn();
        Uri[] link = new Uri[1];
        AppEvents.setDeepLinkListener(uri -> link[0] = uri);
        Session.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmmarvelfr://iap/purchase?productCode=1001&type=1&purchaseResult=game")));
        // The new player's purchase level is asked on the buy-limit page first.
        for (int i = 0; i < 500 && !WebViewHost.shownUrl().contains("/buylimit/buylimit"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TermsHost.chooseLevel(1);
        Uri result = await(link);
        assertEquals("nmmarvelfr://game/purchaseResult", result.toString().replaceAll("\\?.*", ""));
        assertEquals("0", result.getQueryParameter("resultCode"));
        assertEquals("[paid-marvelfr.gem100]", ShadowBillingClientBuilder.consumed.toString());
        assertTrue(DataManager.loadTransactions(RuntimeEnvironment.getApplication()).isEmpty());
    }
}
