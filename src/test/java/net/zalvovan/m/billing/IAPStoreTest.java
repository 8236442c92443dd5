package net.zalvovan.m.billing;

import static net.zalvovan.m.billing.IAPTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.evrivel.ue4.GameActivity;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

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
        Object[] box = new Object[2];
        IAP.skuList(new SkuData("googleplay"), (r, list) -> {
            box[1] = list;
            box[0] = r;
        });
        assertTrue(((IAPResult) await(box)).isSuccess());
        @SuppressWarnings("unchecked") List<IAPSku> list = (List<IAPSku>) box[1];
        assertEquals(1, list.size());
        assertEquals("1001", list.get(0).getItemId());
        assertEquals("1200", list.get(0).getAmount());
        assertEquals("₩1,200", list.get(0).getDispAmount());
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
        IAPResult[] result = new IAPResult[1];
        List<Purchase> purchases = remain(result);
        assertTrue(result[0].isSuccess());
        assertTrue(purchases.isEmpty());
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
}
