/*
 * Turns a response body into a TermsResult holding a list of TermsData. It uses NetworkHelper's
 * shared JSON converter, takes the code and message from "resultCode" and "resultMessage", and
 * builds the payload with Converters.parseTermsDataList. Unlike AgreementMapConverter, which reads
 * "errorCode" and leaves the message empty, it carries the response's resultMessage.
 */
package com.zalvovan.uiview.tos.terms;

import com.zalvovan.network.NetworkHelper;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

import org.json.JSONObject;

final class TermsDataListConverter
extends Lambda<TermsNetwork.TermsResult<List<TermsData>>>
implements Function1<byte[], TermsNetwork.TermsResult<List<TermsData>>> {

    public static final TermsDataListConverter INSTANCE = new TermsDataListConverter();

    TermsDataListConverter() {
        super(1);
    }

    @Override
    public final TermsNetwork.TermsResult<List<TermsData>> invoke(final byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(bytes, "it");
        final JSONObject json = (JSONObject) NetworkHelper.Companion.getCONVERTER_JSON_OBJECT()
                .invoke(bytes);
        final String message = json.optString("resultMessage");
        // Integer.MIN_VALUE marks a "resultCode" that is missing or not numeric.
        return new TermsNetwork.TermsResult<List<TermsData>>(
                json, json.optInt("resultCode", Integer.MIN_VALUE),
                message != null ? message : "",
                TermsNetwork.Converters.INSTANCE.parseTermsDataList(json));
    }
}
