package net.zalvovan.m.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.zalvovan.SessionTest;
import com.zalvovan.example.Host;

import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SessionTest.create(activity);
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
}
