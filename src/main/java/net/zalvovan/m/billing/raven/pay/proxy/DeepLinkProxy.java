/*
 * Activity that answers a deep-link request with a fixed NO_SUPPORTED_API result and then closes.
 * onCreate collects the incoming URI's query parameters, and sendDeepLink checks them for gameCode
 * and callbackUri. It then builds a reply URI with scheme "nm"+gameCode, using setCallbackUri to
 * split the callback into authority and path, and launches it with ACTION_VIEW. The activity
 * finishes itself on every path.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

@Deprecated
public class DeepLinkProxy extends Activity
{
    private static final String TAG = "DeepLinkProxy";

    /**
     * Extra entries in queryDataMap are appended after resultCode and resultMsg; onCreate passes
     * null, so it adds none.
     */
    private void sendDeepLink( Map< String, String > map, IAPResult iapResult, Map< String, String > queryDataMap )
    {
        try
        {
            String gameCode = map.get( "gameCode" );
            String callbackUri = map.get( "callbackUri" );

            // If either value is missing, the method returns early, but the finally block still
            // finishes the activity.
            if( TextUtils.isEmpty( gameCode ) || TextUtils.isEmpty( callbackUri ) )
            {
                Log.d( TAG, "sendDeepLink fail : invalid params" );
                return;
            }

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme( "nm" + gameCode );
            uriBuilder = setCallbackUri( uriBuilder, callbackUri );
            uriBuilder.appendQueryParameter( "resultCode", Integer.toString( iapResult.getResponse() ) );
            uriBuilder.appendQueryParameter( "resultMsg", iapResult.getMessage() );

            if( queryDataMap != null && queryDataMap.size() > 0 )
            {
                for( String key : queryDataMap.keySet() )
                {
                    uriBuilder.appendQueryParameter( key, queryDataMap.get( key ) );
                }
            }
            Uri uri = uriBuilder.build();
            Log.d( TAG, "sendDeepLink : " + uri.toString() );

            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setData( uri );
            // If no activity handles the reply, the resulting ActivityNotFoundException is caught
            // and printed by the generic catch.
            startActivity( intent );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            Log.d( TAG, "finish DeepLinkProxy Activity : " + isFinishing() );
            // This sits in finally so the proxy closes after a successful launch, after invalid
            // params, and after any exception alike.
            finish();
        }
    }

    private void sendDeepLink( Uri uri, IAPResult iapResult )
    {
        // Do nothing
    }

    /**
     * The callback is split at its first '/'. "shop/result/ok" gives authority "shop" and path
     * "result/ok". "/x" sets only path "x", and "shop/" sets only authority "shop". A string with
     * no '/' becomes the whole authority.
     */
    private Uri.Builder setCallbackUri( Uri.Builder builder, String callbackUri )
    {
        if( callbackUri.contains( "/" ) )
        {
            String authority = callbackUri.substring( 0, callbackUri.indexOf( '/' ) );
            String path = callbackUri.substring( callbackUri.indexOf( '/' ) + 1, callbackUri.length() );
            if( !TextUtils.isEmpty( authority ) )
            {
                builder.authority( authority );
            }
            if( !TextUtils.isEmpty( path ) )
            {
                builder.path( path );
            }
        }
        else
        {
            builder.authority( callbackUri );
        }
        return builder;
    }

    /**
     * For a name that appears more than once, only its first value is kept. A failure such as
     * UnsupportedOperationException on a non-hierarchical URI is printed and leaves an empty or
     * partial map.
     */
    public Map< String, String > getQueryParameters( Uri uri )
    {
        Map< String, String > queryDataMap = new HashMap<>();

        try
        {
            Set< String > keys = uri.getQueryParameterNames();

            for( String key : keys )
            {
                queryDataMap.put( key, uri.getQueryParameter( key ) );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return queryDataMap;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        Log.d( TAG, "DeepLinkProxy onCreate" );
        super.onCreate( savedInstanceState );

        Map< String, String > map = new HashMap<>();
        // The reply always carries NO_SUPPORTED_API, whatever the incoming request asks for.
        IAPResult iapResult = new IAPResult( IAPResult.IAPResponse.NO_SUPPORTED_API );

        Intent intent = getIntent();

        // A missing intent or URI leaves the map empty, so sendDeepLink takes its invalid-params
        // path and just finishes.
        if( intent != null )
        {
            Uri uri = intent.getData();
            if( uri != null )
            {
                map = getQueryParameters( uri );
            }
        }

        sendDeepLink( map, iapResult, null );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d( TAG, "DeepLinkProxy onDestroy" );
    }
}
