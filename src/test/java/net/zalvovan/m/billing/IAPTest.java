package net.zalvovan.m.billing;

import static com.zalvovan.SessionTest.awaitNative;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;
import com.zalvovan.example.NativeCalls;
import com.zalvovan.example.PurchaseHost;
import com.zalvovan.marvelfr.PluginZalvovanSIAPJava;

import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    /** The billing server's regist answer for 100 gems, which the game hands to Purchase. */
    static final String REGIST = "{\"resCode\":0,\"transactionId\":\"600000000000000100\",\"applicationId\":\"com.zalvovan.marvelfr\","
            + "\"productId\":\"marvelfr.gem100\",\"itemId\":\"1001\",\"kindType\":\"D\"}";

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
        NativeCalls.clear();
    }

    static <T> T await(Object[] box) throws InterruptedException {
        for (int i = 0; i < 1000 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    @Test
    public void itemListWithBillingUnavailableGivesMarketErrorWithPlayCode() throws Exception {
        Object[] box = new Object[1];
        IAP.skuList(new SkuData("googleplay"), (result, list) -> box[0] = result);
        IAPResult result = await(box);
        assertEquals(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponse());
        assertEquals(3, result.getDetailCode());
    }

    @Test
    public void consumeWithoutResultsIsParameterInvalidate() throws Exception {
        Object[] box = new Object[1];
        IAP.consumeItems(new ConsumeData(true, "{\"resCode\":0}"), result -> box[0] = result);
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), ((IAPResult) await(box)).getResponse());
    }

    /** The bridge of a new process, whose InitIAP hasn't run. */
    private static void newBridge() throws Exception {
        Field init = PluginZalvovanSIAPJava.class.getDeclaredField("m_isInit");
        init.setAccessible(true);
        init.set(null, false);
    }

    @Test
    public void checkBuyLimitAnswersThroughInitIAPsTermsListener() throws Exception {
        SessionTest.signIn();
        newBridge();
        PluginZalvovanSIAPJava.InitIAP();
        PluginZalvovanSIAPJava.CheckBuyLimit();
        assertArrayEquals(new Object[] {-1}, awaitNative("nativeOnCheckBuyLimit"));
    }

    @Test
    public void purchaseOfABareSkuIsParameterInvalidate() throws Exception {
        PluginZalvovanSIAPJava.Purchase("marvelfr.gem100");
        assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), awaitNative("nativeOnPurchaseFailed")[0]);
    }

    @Test
    public void purchaseOfARegisteredItemReportsBillingUnavailable() throws Exception {
        Host.logInGoogle("google-user-1");
        PluginZalvovanSIAPJava.Purchase(REGIST);
        Object[] failed = awaitNative("nativeOnPurchaseFailed");
        assertArrayEquals(new Object[] {IAPResult.IAPResponse.MARKET_ERROR.getResponse(), 3}, new Object[] {failed[0], failed[1]});
    }

    @Test
    public void antiFraudShowsTheFraudPageOnlyAfterInitIAP() throws Exception {
        SessionTest.signIn();
        Host.logInGoogle("google-user-1");
        newBridge();
        PluginZalvovanSIAPJava.AntiFraud();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        PluginZalvovanSIAPJava.InitIAP();
        PluginZalvovanSIAPJava.AntiFraud();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PurchaseHost.payPageUrl(), PurchaseHost.payPageUrl().matches(".*/billing/fraud\\?.*modeFlag=FR.*"));
        PurchaseHost.followPayResult();
        assertArrayEquals(new Object[] {"0"}, awaitNative("nativeOnFraud"));
    }

    @Test
    public void consumeBeforeTheSessionMadeTheBillingManagerRemovesTheKeptTransaction() throws Exception {
        // A new process: the last run kept a purchase, which the game consumes before the session's
        // constants (and with them the billing manager) are in.
        DataManager.saveTransaction(activity, new PurchaseImpl(600000000000000200L, "marvelfr.gem100"));
        Field manager = GooglePlayIAPImpl.class.getDeclaredField("mBillingManager");
        manager.setAccessible(true);
        manager.set(GooglePlayIAPImpl.getInstance(), null);
        PluginZalvovanSIAPJava.Consume("{\"resCode\":0,\"results\":[{\"transactionId\":\"600000000000000200\",\"result\":0}]}");
        assertEquals(0, awaitNative("nativeOnConsume")[0]);
        assertTrue(DataManager.loadTransactions(activity).isEmpty());
    }
}
