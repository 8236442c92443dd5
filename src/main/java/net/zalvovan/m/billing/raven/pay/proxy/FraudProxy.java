/*
 * Validates a TransactionData, tags it with mode flag "FR", and opens the self-pay view against a
 * front URL read from the session under "fraudFrontUrl". The pay result is forwarded to an
 * OnFraudListener. Invalid data returns PARAMETER_INVALIDATE at once without opening any view.
 * Instances hold no state.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy
{

    private static final String TAG = "FraudProxy";

    /**
     * The listener may be null, in which case every result, including the validation failure, is
     * dropped.
     */
    public void launchFraudView( Activity activity, TransactionData transactionData, final OnFraudListener listener )
    {
        if( !checkTransactionData( transactionData ) )
        {
            if( listener != null )
            {
                IAPResult iapResult = new IAPResult( IAPResult.IAPResponse.PARAMETER_INVALIDATE );
                listener.onFraud( iapResult );
            }
            return;
        }

        // The flag is set on the caller's own object, so the caller sees the changed mode
        // afterward.
        transactionData.setModeFlag( "FR" );
        PayEnvironment payEnv = getEnvironmentConfig( activity );

        PayView.startSelfPay( activity, payEnv, transactionData, '5', new OnPayCallback()
        {
            // Only the IAPResult is forwarded; the int and String arguments are ignored.
            @Override
            public void onPay( IAPResult iapResult, int i, String bundle )
            {
                if( listener != null )
                {
                    listener.onFraud( iapResult );
                }
            }
        } );
    }

    /**
     * Data is valid only if it is non-null and its game code, platform id, platform code and store
     * type are all non-empty.
     */
    private boolean checkTransactionData( TransactionData transactionData )
    {
        boolean isValid = true;

        if( transactionData == null || TextUtils.isEmpty( transactionData.getGameCode() ) || TextUtils.isEmpty( transactionData.getPlatformId() ) || TextUtils.isEmpty( transactionData.getPlatformCode() ) || TextUtils.isEmpty( transactionData.getStoreType() ) )
        {
            isValid = false;
        }

        return isValid;
    }

    private PayEnvironment getEnvironmentConfig( Context context )
    {
        // Only the front URL is set here; every other environment value comes from the builder's
        // defaults and the context.
        String uri = SessionImpl.getInstance().getUrl( "fraudFrontUrl" );

        PayEnvironment.Builder builder = new PayEnvironment.Builder().setFrontUrl( uri );

        return builder.build( context );
    }

    public static FraudProxy newInstance()
    {
        return new FraudProxy();
    }
}
