/*
 * Builds deep-link URIs under a scheme derived from the configured game code and dispatches them
 * either into the app's own intent handling or out to the system. The purchase-result and reward
 * builders produce fixed-path URIs. The string-based startDeepLink parses a raw query string,
 * drops excluded keys, and passes the built URI to the Uri overload. That overload chooses the
 * route by comparing the URI's scheme with getScheme().
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public class IAPDeepLinkManager
{
    private static final String TAG = IAPDeepLinkManager.class.getName();

    /**
     * The response code is written as a decimal string, and appendQueryParameter percent-encodes
     * the message and product code. For example, authority "shop" with response 0 gives
     * <scheme>://shop/purchaseResult?resultCode=0&resultMessage=...&productCode=....
     */
    public static Uri getPurchaseResultUri( String authority, IAPResult result, String productCode )
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme( getScheme() );
        builder.authority( authority );
        builder.path( "purchaseResult" );
        builder.appendQueryParameter( "resultCode", String.valueOf( result.getResponse() ) );
        builder.appendQueryParameter( "resultMessage", result.getMessage() );
        builder.appendQueryParameter( "productCode", productCode );

        Uri uri = builder.build();
        Log.i( TAG, uri.toString() );

        return uri;
    }

    public static Uri getRewardUri()
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme( getScheme() );
        builder.authority( "app.event.manager" );
        builder.path( "reward" );

        Uri uri = builder.build();
        Log.i( TAG, uri.toString() );

        return uri;
    }

    /**
     * The scheme is "nm" followed by the game code and is recomputed on each call, so URI building
     * and scheme matching in startDeepLink both follow the current configuration.
     */
    public static String getScheme()
    {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static void startDeepLink( Uri uri )
    {
        // A null URI is ignored without any log.
        if( uri == null )
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.setData( uri );

        // URIs in the app's own scheme go straight to ActivityManager.onNewIntent and stay
        // in-process. Any other scheme is started from the application context, which is a
        // non-Activity context and is why FLAG_ACTIVITY_NEW_TASK is added above.
        if( uri.getScheme().equals( getScheme() ) )
        {
            ActivityManager.getInstance().onNewIntent( intent );
        }
        else
        {
            Context context = ActivityManager.getInstance().getApplicationContext();
            try
            {
                context.startActivity( intent );
            }
            catch( ActivityNotFoundException e )
            {
                // If no activity handles the URI, the failure is only printed and the caller gets
                // no signal.
                e.printStackTrace();
            }
        }
    }

    /**
     * The query is expected in "k=v&k2=v2" form. The scheme is always getScheme(), so unless the
     * game code changes between calls, the Uri overload takes the onNewIntent route.
     */
    public static void startDeepLink( String authority, String path, String query, Set< String > exceptKeys )
    {
        Map< String, String > queryMap = new HashMap<>();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme( IAPDeepLinkManager.getScheme() );
        builder.authority( authority );
        builder.path( path );

        if( exceptKeys == null || exceptKeys.size() <= 0 )
        {
            // Each segment splits on its first '=' only, so values may contain '='; "a=1&b=x=y"
            // gives a→1 and b→"x=y". Every segment needs an '=' for pair[1] to exist.
            for( String param : query.split( "&" ) )
            {
                String[] pair = param.split( "=", 2 );
                queryMap.put( pair[ 0 ], pair[ 1 ] );
            }
        }
        else
        {
            for( String param : query.split( "&" ) )
            {
                String[] pair = param.split( "=", 2 );
                if( !exceptKeys.contains( pair[ 0 ] ) )
                {
                    queryMap.put( pair[ 0 ], pair[ 1 ] );
                }
            }
        }

        // Parameters are collected in a HashMap, so input order is not kept, and a repeated key
        // keeps only its last value.
        if( queryMap.size() > 0 )
        {
            for( Map.Entry< String, String > pair : queryMap.entrySet() )
            {
                builder.appendQueryParameter( pair.getKey(), pair.getValue() );
            }
        }

        Uri uri = builder.build();
        Log.i( TAG, uri.toString() );

        IAPDeepLinkManager.startDeepLink( uri );
    }
}
