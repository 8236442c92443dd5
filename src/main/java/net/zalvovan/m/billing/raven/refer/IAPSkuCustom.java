/*
 * Deprecated product record built from a camelCase JSON object, a simpler counterpart to IAPSku
 * without parsed rewards or subscription fields. The constructor copies each key only when
 * present, then derives itemType from productTypeCode and dispAmount from the symbol and amount.
 * The static getJSONObject writes the stored values under uppercase keys, while the instance
 * method sends only the item number and the URL-encoded price fields.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class IAPSkuCustom {
    public IAPSkuCustom() {

    }

    /**
     * Each has() check leaves its field at the "" default when the key is missing, so partial
     * records are accepted.
     */
    public IAPSkuCustom(JSONObject json) {
        if (true == json.has("productCode")) {
            itemId = json.optString("productCode");
        }
        if (true == json.has("marketProductCode")) {
            productId = json.optString("marketProductCode");
        }
        if (true == json.has("amount")) {
            amount = json.optString("amount");
        }
        if (true == json.has("currencyCode")) {
            currencyCd = json.optString("currencyCode");
        }
        if (true == json.has("currencySymbol")) {
            currencySymbol = json.optString("currencySymbol");
        }
        if (true == json.has("languageCode")) {
            languageCd = json.optString("languageCode");
        }
        if (true == json.has("productName")) {
            dispName = json.optString("productName");
        }
        if (true == json.has("productNote")) {
            dispNote = json.optString("productNote");
        }
        if (true == json.has("productDeco")) {
            dispDeco = json.optString("productDeco");
        }
        if (true == json.has("productDesc")) {
            dispDesc = json.optString("productDesc");
        }
        if (true == json.has("boldFlag")) {
            boldFlag = json.optString("boldFlag");
        }
        if (true == json.has("markCode")) {
            markCd = json.optString("markCode");
        }
        if (true == json.has("discountRate")) {
            dsntRate = json.optString("discountRate");
        }
        if (true == json.has("imgUrl")) {
            imgUrl = json.optString("imgUrl");
        }
        if (true == json.has("supplyItems")) {
            // supplyItems is kept as its raw string, not parsed into a list, and the static
            // serializer writes it back unchanged under REWARD_ITEM.
            rewards = json.optString("supplyItems");
        }
        // The value must be text that Float.parseFloat accepts, such as "4.5"; an empty or
        // non-numeric value throws NumberFormatException out of the constructor. Without the key,
        // score stays 0.0.
        if (true == json.has("score")) {
            score = Float.parseFloat(json.optString("score"));
        }
        // Keeps both the raw code and the mapped itemType: "SSP" in any case gives "subs",
        // anything else gives "inapp".
        if (true == json.has("productTypeCode")) {
            productTypeCd = json.optString("productTypeCode");
            itemType = json.optString("productTypeCode").equalsIgnoreCase("SSP") ? "subs" : "inapp";
        }

        // Same plain concatenation as IAPSku: "$" and "0.99" give "$0.99".
        dispAmount = currencySymbol + amount;
    }

    /**
     * PRODUCT_TYPE_CD is written from the mapped itemType ("subs" or "inapp"), not from the raw
     * productTypeCd. SCORE goes out as a number, and the currency text is not encoded.
     */
    public static JSONObject getJSONObject(IAPSkuCustom iapSkuObj) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("PRODUCT_NO", iapSkuObj.getItemId());
        json.put("STORE_PRODUCT_NO", iapSkuObj.getProductId());
        json.put("AMOUNT", iapSkuObj.getAmount());
        json.put("CURRENCY_CD", iapSkuObj.getCurrencyCd());
        json.put("CURRENCY_SYMBOL", iapSkuObj.getCurrencySymbol());
        json.put("DISP_AMOUNT", iapSkuObj.getDispAmount());
        json.put("PRODUCT_NAME", iapSkuObj.getDispName());
        json.put("PRODUCT_NOTE", iapSkuObj.getDispNote());
        json.put("PRODUCT_DECO", iapSkuObj.getDispDeco());
        json.put("PRODUCT_DESC", iapSkuObj.getDispDesc());
        json.put("BOLD_FLAG", iapSkuObj.getBoldFlag());
        json.put("MARK_CD", iapSkuObj.getMarkCd());
        json.put("IMG_URL", iapSkuObj.getImgUrl());
        json.put("DISCOUNT_RATE", iapSkuObj.getDsntRate());
        json.put("PRODUCT_TYPE_CD", iapSkuObj.getItemType());
        json.put("SCORE", iapSkuObj.getScore());
        json.put("REWARD_ITEM", iapSkuObj.getRewards());

        return json;
    }

    /**
     * Writes only five keys; product ids other than PRODUCT_NO and all display text are left out.
     * The symbol and display amount are URL-encoded as UTF-8, so "$0.99" becomes "%240.99".
     */
    public JSONObject getJSONObject() throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject();
        json.put("PRODUCT_NO", itemId);
        json.put("CURRENCY_CD", currencyCd);
        json.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
        json.put("AMOUNT", amount);
        json.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));

        return json;
    }

    public String getAmount() {
        return amount;
    }

    public String getBoldFlag() {
        return boldFlag;
    }

    public String getCurrencyCd() {
        return currencyCd;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDispAmount() {
        return dispAmount;
    }

    public String getDispDeco() {
        return dispDeco;
    }

    public String getDispDesc() {
        return dispDesc;
    }

    public String getDispName() {
        return dispName;
    }

    public String getDispNote() {
        return dispNote;
    }

    public String getDsntRate() {
        return dsntRate;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getMarkCd() {
        return markCd;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductTypeCd() {
        return  productTypeCd;
    }

    public String getRewards() {
        return rewards;
    }

    public Float getScore() {
        return score;
    }

    /**
     * Setting amount or currencySymbol does not recompute dispAmount; call setDispAmount as well
     * to keep them in step.
     */
    public void setAmount(String mAmount) {
        this.amount = mAmount;
    }

    public void setCurrencyCd(String mCurrencyCd) {
        this.currencyCd = mCurrencyCd;
    }

    public void setCurrencySymbol(String mCurrencySymbol) {
        this.currencySymbol = mCurrencySymbol;
    }

    public void setDispAmount(String mDispAmount) {
        this.dispAmount = mDispAmount;
    }

    public void setItemId(String mItemId) {
        this.itemId = mItemId;
    }

    public void setProductId(String mProductId) {
        this.productId = mProductId;
    }

    private String itemId = "";//상품번호
    private String productId = "";//스토어 상품번호
    private String amount = "";//매출가격
    private String currencyCd = "";//통화코드
    private String currencySymbol = "";//통화기호
    private String languageCd = "";//언어코드
    private String dispName = "";//Display 아이템명
    private String dispNote = "";//Display 아이템설명
    private String dispDeco = "";//Display 아이템장식
    private String dispDesc = "";//Display 아이템태그
    private String boldFlag = "";//BOLD 여부
    private String markCd = "";//구매마크
    private String dsntRate = "";//할인율
    private String imgUrl = "";//상품이미지URL
    private String itemType = "";//상품유형(inapp/subs)
    private String dispAmount = "";//Display 매출가격
    private String rewards = "";//리워드
    private String productTypeCd = "";//상품 유형 문자열 (IAP/SSP)
    private Float score = 0.0f;//상품 점수
}
