/*
 * Turns a purchase response from the server into a flat record and re-serializes it. The
 * constructor takes the user identity from the current session, then parseResponse reads the
 * response. It sets result to 0 on success or to a negative code marking the first check that
 * failed. toJSONString returns the record only when result is 0, so callers should check getResult
 * or handle a null string.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    public static final String TAG = "PurchaseData";

    /**
     * signedData and signature are ignored; only serverResponse is parsed.
     */
    @Deprecated
    public PurchaseData(String signedData, String signature, String serverResponse) {
        this(serverResponse);
    }

    public PurchaseData(String serverResponse) {
        // accountSeq and platformId both start as the session's player ID. setAccountSeq can later
        // change accountSeq alone, and platformId has no setter.
        accountSeq = platformId = SessionImpl.getInstance().getPlayerID();
        platformCode = "NM";

        Log.d(TAG, "serverResponse : " + serverResponse);

        parseResponse(serverResponse);
    }

    /**
     * The outer JSON wraps the real response as a string under serverResponse. Malformed outer
     * JSON throws here, while a missing serverResponse key yields "" and so result -9000.
     */
    public static PurchaseData getObject(String serverResponse) throws JSONException {
        JSONObject json = new JSONObject(serverResponse);
        String serverData = json.optString("serverResponse");
        return new PurchaseData(serverData);
    }

    /**
     * Result codes: -9000 for empty input, -9001 when resCode is missing, the server's own code
     * when nonzero, -9006 for a subscription without group data, -9003 for an empty applicationId,
     * -9005 for an empty productId and -9999 for a JSON error. The initial -1 is replaced on every
     * path that returns normally.
     */
    private void parseResponse(String data) {
        if (TextUtils.isEmpty(data)) {
            result = -9000;
            return;
        }

        try {
            JSONObject json = new JSONObject(data);

            //서버응답코드
            result = json.optInt("resCode", -9001);

            // A nonzero resCode stops parsing here, so every field below keeps its default. With
            // resCode 0, missing keys become "" or 0, but transactionId must be a decimal number:
            // Long.parseLong throws NumberFormatException, which the JSONException handler below
            // does not catch.
            if (result != 0) {
                return;
            }

            //거래고유번호
            transactionId = Long.parseLong(json.optString("transactionId", "0"));
            //앱고유번호
            applicationId = json.optString("applicationId");
            //상품번호
            productId = json.optString("productId");
            //판매금액
            amount = json.optInt("amount");
            //통화코드
            currencyUnit = json.optString("currencyUnit");
            //accessKey
            applicationKey = json.optString("applicationKey");
            //리턴url
            urlInfo = json.optString("urlInfo");
            //상품타입코드
            productTypeCd = json.optString("productTypeCd");
            //provideTypeCd
            provideTypeCd = json.optString("provideTypeCd");

            // Etc01 must be an object when present, or getJSONObject throws and result becomes
            // -9999. The token comes from strMac if present, else from token, else it stays "".
            if (true == json.has("Etc01")) {
                JSONObject obj = json.getJSONObject("Etc01");

                if (true == obj.has("strMac")) {
                    accessToken = obj.optString("strMac");
                } else if (true == obj.has("token")) {
                    accessToken = obj.optString("token");
                }

                // Overrides the top-level amount whenever Etc01 exists, so a top-level 1100 with
                // an Etc01 lacking amount ends as 0. The value must parse as an int.
                amount = Integer.parseInt(obj.optString("amount", "0"));
            }

            itemId = json.optString("itemId");

            if (true == json.has("kindType")) {
                kindType = json.optString("kindType");

                // Case-sensitive, unlike IAPSku's check. Only "P" needs both group keys, and
                // missing either one fails with -9006 before the id checks run.
                if (kindType.equals("P")) {
                    if (false == json.has("subscriptionGroupId") || false == json.has("subscriptionGroupLevel")) {
                        result = -9006;
                        return;
                    }

                    // getInt throws JSONException when the level cannot be read as a number, which
                    // ends as -9999.
                    subscriptionGroupId = json.getString("subscriptionGroupId");
                    subscriptionGroupLevel = json.getInt("subscriptionGroupLevel");
                }
            }

            // These checks run after every field is read, so a record failing here still holds its
            // parsed values, though toJSONString refuses it.
            if (TextUtils.isEmpty(applicationId)) {
                result = -9003;
                return;
            }
            if (TextUtils.isEmpty(productId)) {
                result = -9005;
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = -9999;
        }
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getKindType() {
        return kindType;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getProductId() {
        return productId;
    }

    public String getProvideTypeCd() {
        return provideTypeCd;
    }

    public int getResult() {
        return result;
    }

    public String getSubscriptionGroupId() {
        return subscriptionGroupId;
    }

    public int getSubscriptionGroupLevel() {
        return subscriptionGroupLevel;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setAccessToken(String mAccessToken) {
        this.accessToken = mAccessToken;
    }

    public void setAccountSeq(String mAccountSeq) {
        this.accountSeq = mAccountSeq;
    }

    public void setApplicationId(String mApplicationId) {
        applicationId = mApplicationId;
    }

    public void setCountryCode(String mCountryCode) {
        this.countryCode = mCountryCode;
    }

    public void setTransactionId(long mTransactionId) {
        this.transactionId = mTransactionId;
    }

    /**
     * Returns null for any nonzero result or on a JSONException. userId and platformId both carry
     * platformId, and CountryCD is "KR" unless setCountryCode changed it.
     */
    public String toJSONString() {
        if (result != 0) {
            return null;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("transactionId", transactionId);
            obj.put("applicationId", applicationId);
            obj.put("productId", productId);
            obj.put("itemId", itemId);
            obj.put("accountSeq", accountSeq);
            obj.put("userId", platformId);
            obj.put("amount", amount);
            obj.put("applicationKey", applicationKey);
            obj.put("accessToken", accessToken);
            obj.put("platformCode", platformCode);
            obj.put("platformId", platformId);
            obj.put("CountryCD", countryCode);
            obj.put("urlInfo", urlInfo);
            obj.put("productTypeCd", productTypeCd);
            obj.put("currencyUnit", currencyUnit);
            obj.put("kindType", kindType);
            obj.put("subscriptionGroupId", subscriptionGroupId);
            obj.put("subscriptionGroupLevel", subscriptionGroupLevel);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return obj.toString();
    }

    private String applicationId = "";			// 앱아이디
    private String applicationKey = "";			// ACCESS_KEY
    private String productId = "";				// 상품아이디
    private String accessToken = "";			// 액세스 토큰
    private String platformId = "";				// 클라이언트로그인시 반환된 사용자 아이디
    private String platformCode = ""; 			// NM
    private String accountSeq = "";				// 사용자 아이디
    private String countryCode = "KR";			// 국가코드 기본값 KR

    /*server response */

    private String urlInfo = "";				// 인앱서버 통신 URL
    private String productTypeCd = "";			// 상품 타입 값 ex) IAP/SSP
    private String provideTypeCd = "";			// 서비스제공구분코드
    private String currencyUnit = "";			// 통화 단위 ex) KRW
    private String itemId = "";					// 아이템 ID
    private String kindType = "D";              // 상품종류(D:일반/P:구독)

    private long transactionId = 0;				// 거래 고유번호
    private int amount = 0;
    private int result = -1;					// 서버 응답 코드

    private String subscriptionGroupId = "";    // 구독 그룹ID
    /**
     * Stays -1 unless a "P" response supplied a level, yet toJSONString writes the subscription
     * keys for every kind.
     */
    private int subscriptionGroupLevel = -1;    // 구독 그룹레벨
}
