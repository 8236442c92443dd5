/*
 * Turns a response body into a TermsResult whose payload maps terms codes to agreement flags.
 * NetworkHelper's shared converter parses the bytes into a JSONObject, and the code is read from
 * "errorCode". The message is always empty, and Converters.parseAgreementMap builds the map from
 * the same object.
 */
package com.zalvovan.uiview.tos.terms;

import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

import org.json.JSONObject;

final class AgreementMapConverter
extends Lambda<TermsNetwork.TermsResult<Map<String, Boolean>>>
implements Function1<byte[], TermsNetwork.TermsResult<Map<String, Boolean>>> {

    public static final AgreementMapConverter INSTANCE = new AgreementMapConverter();

    AgreementMapConverter() {
        super(1);
    }

    @Override
    public final TermsNetwork.TermsResult<Map<String, Boolean>> invoke(final byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(bytes, "it");
        final JSONObject json = (JSONObject) NetworkHelper.Companion.getCONVERTER_JSON_OBJECT()
                .invoke(bytes);
        // Integer.MIN_VALUE stands for an "errorCode" that is missing or not numeric, so it cannot
        // be confused with a real code.
        return new TermsNetwork.TermsResult<Map<String, Boolean>>(
                json, json.optInt("errorCode", Integer.MIN_VALUE), "",
                TermsNetwork.Converters.INSTANCE.parseAgreementMap(json));
    }
}
