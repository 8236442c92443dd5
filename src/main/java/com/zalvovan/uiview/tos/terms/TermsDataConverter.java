/*
 * Turns a response body into a TermsResult holding one TermsData. NetworkHelper's shared converter
 * parses the bytes into a JSONObject; "resultCode" becomes the code and "resultMessage" the
 * message. Converters.parseTermsData builds the payload from the same object.
 */
package com.zalvovan.uiview.tos.terms;

import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

final class TermsDataConverter
extends Lambda<TermsNetwork.TermsResult<TermsData>>
implements Function1<byte[], TermsNetwork.TermsResult<TermsData>> {

    public static final TermsDataConverter INSTANCE = new TermsDataConverter();

    TermsDataConverter() {
        super(1);
    }

    @Override
    public final TermsNetwork.TermsResult<TermsData> invoke(final byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(bytes, "it");
        final JSONObject json = (JSONObject) NetworkHelper.Companion.getCONVERTER_JSON_OBJECT()
                .invoke(bytes);
        final String message = json.optString("resultMessage");
        // Integer.MIN_VALUE marks a "resultCode" that is missing or not numeric.
        return new TermsNetwork.TermsResult<TermsData>(
                json, json.optInt("resultCode", Integer.MIN_VALUE),
                message != null ? message : "",
                TermsNetwork.Converters.INSTANCE.parseTermsData(json));
    }
}
