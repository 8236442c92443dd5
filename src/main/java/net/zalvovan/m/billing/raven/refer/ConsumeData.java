/*
 * Parses a server JSON response from a consume or purchase check into Result records and Purchase
 * objects, and records an overall result code. The constructor parses immediately. getResultCode
 * reads the top-level resCode, and getResultData reads the "results" array. parseResponse then
 * decides which entries become purchases, based on isPurchase and each entry's own result.
 * getObject rebuilds an instance from a wrapper JSON holding isPurchased and serverResponse.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData
{
    public static final String TAG = "ConsumeData";

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing ConsumeData.
     * originalTransactionId is not set by the constructor and is filled in afterwards.
     */
    public class Result
    {
        public long transactionId;
        public int result;
        public String expiryDatetime;
        public int paymentState;
        public long originalTransactionId;

        public Result( long transactionId, int result, String expiryDatetime, int paymentState )
        {
            this.transactionId = transactionId;
            this.result = result;
            this.expiryDatetime = expiryDatetime;
            this.paymentState = paymentState;
        }
    }

    public ConsumeData( boolean isPurchase, String strResponse )
    {
        // The lists are created before parseResponse runs because parsing adds to them. The
        // isPurchase assignment also has to come first, since parsing branches on it.
        Log.d( TAG, "isPurchase : " + isPurchase + "\n" + "serverResponse : " + strResponse );

        mPurchases = new ArrayList<>();
        mResults = new ArrayList<>();

        this.isPurchase = isPurchase;

        parseResponse( strResponse );
    }

    private List< Purchase > mPurchases;
    private List< Result > mResults;

    public List< Purchase > getConsumeData()
    {
        return mPurchases;
    }

    public List< Result > getResults()
    {
        return mResults;
    }

    /**
     * The value is the server's resCode, or -1 when resCode is absent or not an int. It is -9000
     * for an empty response, -9999 when the top-level JSON fails to parse, and -999 when the
     * results array fails after a zero resCode.
     */
    public int getResult()
    {
        return result;
    }

    public boolean isPurchase()
    {
        return isPurchase;
    }

    /**
     * The field initializers run before the constructor body, so the constructor's argument always
     * overrides this default.
     */
    private boolean isPurchase = true;
    private int result = -1;

    /**
     * A response that is not a JSON object throws JSONException, which parseResponse turns into
     * -9999.
     */
    private int getResultCode( String response ) throws JSONException
    {
        int resultCode = -1;

        if( response != null || response.length() > 0 )
        {
            JSONObject obj = new JSONObject( response );
            if( obj.has( "resCode" ) )
            {
                resultCode = obj.optInt( "resCode", -1 );
            }
        }

        return resultCode;
    }

    /**
     * If parsing fails partway, the entries read before the failure are still returned.
     */
    private List< Result > getResultData( String response )
    {
        List< Result > results = new ArrayList<>();
        try
        {
            JSONObject responseObj = new JSONObject( response );
            JSONArray dataArray = responseObj.getJSONArray( "results" );

            for( int i = 0; i < dataArray.length(); i++ )
            {
                JSONObject data = dataArray.getJSONObject( i );

                long transactionId = 0;

                // originTransactionId takes precedence over transactionId, so
                // {"originTransactionId":"12","transactionId":"34"} gives 12; with neither key,
                // the id stays 0. The differently spelled originalTransactionId is read separately
                // below.
                if( data.has( "originTransactionId" ) )
                {
                    String transactionIdStr = data.optString( "originTransactionId", "0" );
                    transactionId = Long.parseLong( transactionIdStr );
                }
                else if( data.has( "transactionId" ) )
                {
                    String transactionIdStr = data.optString( "transactionId", "0" );
                    transactionId = Long.parseLong( transactionIdStr );
                }

                int result = data.optInt( "result", -1 );
                // expiryTimeMillis is kept as a string, defaulting to "0", and stored in the
                // expiryDatetime field.
                String expiryDatetime = data.optString( "expiryTimeMillis", "0" );
                int paymentState = data.optInt( "paymentState", -1 );

                Result dataObj = new Result( transactionId, result, expiryDatetime, paymentState );
                dataObj.originalTransactionId = Long.parseLong( data.optString( "originalTransactionId", "0" ) );
                results.add( dataObj );
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            // This overwrites the resCode that parseResponse has just stored, and parseResponse
            // then returns without resetting it.
            result = -999;
        }

        return results;
    }

    private void parseResponse( String response )
    {
        // tmpResult is used only by the empty-input and exception branches; the success path
        // returns early so the server's code is kept.
        int tmpResult;

        if( TextUtils.isEmpty( response ) )
        {
            tmpResult = -9000;
        }
        else
        {
            try
            {
                result = getResultCode( response );

                if( result == 0 )
                {
                    List< Result > results = getResultData( response );

                    if( results.size() > 0 )
                    {
                        for( Result data : results )
                        {
                            // In purchase mode, only entries with result 0, 2, 8 or 800–810 become
                            // purchases; in consume mode every entry does. Every entry goes into
                            // mResults either way. For example, results 0, 5 and 805 in purchase
                            // mode give 2 purchases and 3 results.
                            if( data.result == 0 || data.result == 2 || data.result == 8 || ( data.result >= 800 && data.result <= 810 ) || !isPurchase )
                            {
                                PurchaseImpl purchase = new PurchaseImpl();
                                purchase.setTransactionId( data.transactionId );
                                purchase.setPaymentState( data.paymentState );

                                mPurchases.add( purchase );
                            }

                            mResults.add( data );
                        }
                    }
                }
                else if( result != 0 && !isPurchase )
                {
                    List< Result > results = getResultData( response );

                    if( results.size() > 0 )
                    {
                        for( Result data : results )
                        {
                            PurchaseImpl purchase = new PurchaseImpl();
                            purchase.setTransactionId( data.transactionId );
                            purchase.setPaymentState( data.paymentState );

                            mPurchases.add( purchase );
                            mResults.add( data );
                        }
                    }
                }

                // Returning here skips the final assignment, so the value left in result stands.
                return;
            }
            catch( JSONException e )
            {
                e.printStackTrace();
                tmpResult = -9999;
            }
        }

        result = tmpResult;
    }

    /**
     * This replaces the contents in place, so lists already obtained from getConsumeData see the
     * change. A null argument throws from addAll.
     */
    public void setConsumeData( List< Purchase > purchases )
    {
        mPurchases.clear();
        mPurchases.addAll( purchases );
    }

    public static ConsumeData getObject( String objectString ) throws JSONException
    {
        JSONObject obj = new JSONObject( objectString );

        // Missing keys default to false and "", and an empty serverResponse yields result -9000.
        boolean isPurchased = obj.optBoolean( "isPurchased" );
        String serverResponse = obj.optString( "serverResponse" );

        return new ConsumeData( isPurchased, serverResponse );
    }
}
