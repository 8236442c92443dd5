/*
 * Holds one purchasable store item. It is built from a server product record and turned back into
 * JSON for the purchase flow. The JSON constructor maps uppercase server keys into fields and
 * fills the reward list. It derives itemType from the product type code and dispAmount by joining
 * currency symbol and amount, and reads subscription fields only when KIND_TYPE is present. The
 * static serializer writes raw display strings plus SOURCE and the reward array, while the
 * instance serializer URL-encodes the symbol and display amount and leaves rewards out; both add
 * subscription keys only when kindType is "P".
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPSku {
    /**
     * Leaves every field at its declared default. Only fields with setters can be filled
     * afterwards, so itemType, kindType, the subscription group fields and the rewards stay at
     * their defaults.
     */
    public IAPSku() {

    }

    /**
     * Copies each field through the getters. The Strings and the int level carry over as values,
     * but rewards receives the very List that obj.getRewards() returns, so both instances share
     * one reward list and a change through either is seen by the other.
     */
    public IAPSku(IAPSku obj) {
        itemId = obj.getItemId();
        productId = obj.getProductId();
        amount = obj.getAmount();
        currencyCd = obj.getCurrencyCd();
        currencySymbol = obj.getCurrencySymbol();
        dispAmount = obj.getDispAmount();
        dispName = obj.getDispName();
        dispNote = obj.getDispNote();
        dsntRate = obj.getDsntRate();
        imgUrl = obj.getImgUrl();
        rewards = obj.getRewards();
        source = obj.getSource();
        itemType = obj.getItemType();
        kindType = obj.getKindType();
        subscriptionPeriod = obj.getSubscriptionPeriod();
        freeTrialPeriod = obj.getFreeTrialPeriod();
        dispIntroductoryAmount = obj.getDispIntroductoryAmount();
        introductoryAmount = obj.getIntroductoryAmount();
        introductoryPriceCycles = obj.getIntroductoryPriceCycles();
        introductoryPricePeriod = obj.getIntroductoryPricePeriod();
        subscriptionGroupId = obj.getSubscriptionGroupId();
        subscriptionGroupName = obj.getSubscriptionGroupName();
        subscriptionGroupLevel = obj.getSubscriptionGroupLevel();
        subscriptionUpgradeOption = obj.getSubscriptionUpgradeOption();
        subscriptionDowngradeOption = obj.getSubscriptionDowngradeOption();
    }

    /**
     * org.json optString returns "" for a missing key, so absent values end up empty rather than
     * null.
     */
    public IAPSku(JSONObject json) {
        itemId = json.optString("PRODUCT_NO");
        productId = json.optString("STORE_PRODUCT_NO");
        dispName = json.optString("PRODUCT_NAME");
        dispNote = json.optString("PRODUCT_NOTE");
        amount = json.optString("AMOUNT");
        currencyCd = json.optString("CURRENCY_CD");
        currencySymbol = json.optString("CURRENCY_SYMBOL");
        dsntRate = json.optString("DISCOUNT_RATE");
        imgUrl = json.optString("IMG_URL");

        // optJSONArray gives null when REWARD_ITEM is missing or not an array, and getRewardData
        // treats that as no rewards. The rewards list already exists here because field
        // initializers run before the constructor body, even though the field is declared at the
        // end of the class.
        JSONArray arrayData = json.optJSONArray("REWARD_ITEM");
        getRewardData(arrayData);

        // Without PRODUCT_TYPE_CD, itemType stays "". Otherwise "SSP" in any letter case maps to
        // "subs", and any other code, including an empty one, maps to "inapp".
        if (true == json.has("PRODUCT_TYPE_CD")) {
            itemType = json.optString("PRODUCT_TYPE_CD").equalsIgnoreCase("SSP") ? "subs" : "inapp";
        }

        // Must run after currencySymbol and amount are read; it concatenates them with no spacing
        // or formatting, so "$" and "1.99" give "$1.99", and a record with neither key gives "".
        dispAmount = currencySymbol + amount;

        // Without KIND_TYPE, kindType keeps its "D" default and the group fields stay "" with
        // level 0; inside this block, missing group keys also become "" or 0.
        if (true == json.has("KIND_TYPE")) {
            kindType = json.optString("KIND_TYPE", "D");
            subscriptionGroupId = json.optString("SUBSCRIPTION_GROUP_ID");
            subscriptionGroupName = json.optString("SUBSCRIPTION_GROUP_NAME");
            subscriptionGroupLevel = json.optInt("SUBSCRIPTION_GROUP_LEVEL");
            subscriptionUpgradeOption = json.optString("UPGRADE_TYPE");
            subscriptionDowngradeOption = json.optString("DOWNGRADE_TYPE");
            // freeTrialPeriod is filled from INTRO_PERIOD, while both serializers write it under
            // FREE_TRIAL_PERIOD and put introductoryPricePeriod under INTRO_PERIOD.
            // subscriptionPeriod and the introductory amount, cycle and period fields are never
            // read here and only get values through their setters.
            freeTrialPeriod = json.optString("INTRO_PERIOD");
        }
    }

    /**
     * Unlike the instance getJSONObject, this keeps currencySymbol and dispAmount as raw text. It
     * adds SOURCE and REWARD_ITEM but not PRODUCT_TYPE_CD.
     */
    public static JSONObject getJSONObject(IAPSku iapSkuObj) throws JSONException  {
        JSONObject json = new JSONObject();
        json.put("PRODUCT_NO", iapSkuObj.getItemId());
        json.put("STORE_PRODUCT_NO", iapSkuObj.getProductId());
        json.put("AMOUNT", iapSkuObj.getAmount());
        json.put("CURRENCY_CD", iapSkuObj.getCurrencyCd());
        json.put("CURRENCY_SYMBOL", iapSkuObj.getCurrencySymbol());
        json.put("DISP_AMOUNT", iapSkuObj.getDispAmount());
        json.put("PRODUCT_NAME", iapSkuObj.getDispName());
        json.put("PRODUCT_NOTE", iapSkuObj.getDispNote());
        json.put("IMG_URL", iapSkuObj.getImgUrl());
        json.put("DISCOUNT_RATE", iapSkuObj.getDsntRate());
        json.put("SOURCE", iapSkuObj.getSource());
        json.put("KIND_TYPE", iapSkuObj.getKindType());

        // Compared without regard to case; for "D" or any other kind, the output carries only
        // KIND_TYPE. The group level is written as a JSON number, the rest as strings.
        if (iapSkuObj.getKindType().equalsIgnoreCase("P")) {
            json.put("SUBSCRIPTION_GROUP_NAME", iapSkuObj.getSubscriptionGroupName());
            json.put("SUBSCRIPTION_GROUP_ID", iapSkuObj.getSubscriptionGroupId());
            json.put("SUBSCRIPTION_GROUP_LEVEL", iapSkuObj.getSubscriptionGroupLevel());
            json.put("UPGRADE_TYPE", iapSkuObj.getSubscriptionUpgradeOption());
            json.put("DOWNGRADE_TYPE", iapSkuObj.getSubscriptionDowngradeOption());
            json.put("SUBSCRIPTION_PERIOD", iapSkuObj.getSubscriptionPeriod());
            json.put("FREE_TRIAL_PERIOD", iapSkuObj.getFreeTrialPeriod());
            json.put("DISP_INTRODUCTORY_AMOUNT", iapSkuObj.getDispIntroductoryAmount());
            json.put("INTRODUCTORY_AMOUNT", iapSkuObj.getIntroductoryAmount());
            json.put("INTRO_CYCLES", iapSkuObj.getIntroductoryPriceCycles());
            json.put("INTRO_PERIOD", iapSkuObj.getIntroductoryPricePeriod());
        }

        // Each reward becomes an object with ITEMID and ITEMNAME, the same keys getRewardData
        // reads, so the JSON constructor can parse this array back. An empty list still writes
        // REWARD_ITEM as an empty array.
        JSONArray array = new JSONArray();
        List<Reward> rewardList = iapSkuObj.getRewards();
        for (Reward reward : rewardList) {
            JSONObject item = reward.getJSONObject();
            array.put(item);
        }
        json.put("REWARD_ITEM", array);

        return json;
    }

    /**
     * Appends one Reward per array entry to the existing list, with optString turning missing ids
     * or names into "". An entry that is not a JSON object makes getJSONObject throw; the
     * exception is printed, that entry is skipped and the loop continues, so one bad entry does
     * not drop the rest.
     */
    private void getRewardData(JSONArray arrayList) {
        if (arrayList == null) {
            return;
        }

        for (int i = 0; i < arrayList.length(); i++) {
            try {
                JSONObject obj = arrayList.getJSONObject(i);
                Reward reward = new Reward(obj.optString("ITEMID"), obj.optString("ITEMNAME"));
                rewards.add(reward);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * URL-encodes currencySymbol and dispAmount as UTF-8 form data, so "$1.99" becomes "%241.99"
     * and a space would become "+". It writes PRODUCT_TYPE_CD, omits SOURCE and rewards, and adds
     * the same subscription keys as the static version when kindType is "P".
     */
    public JSONObject getJSONObject() throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject();
        json.put("PRODUCT_NO", itemId);
        json.put("STORE_PRODUCT_NO", productId);
        json.put("AMOUNT", amount);
        json.put("CURRENCY_CD", currencyCd);
        json.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
        json.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
        json.put("PRODUCT_NAME", dispName);
        json.put("PRODUCT_NOTE", dispNote);
        json.put("DISCOUNT_RATE", dsntRate);
        json.put("IMG_URL", imgUrl);
        json.put("PRODUCT_TYPE_CD", itemType);
        json.put("KIND_TYPE", kindType);

        if (kindType.equalsIgnoreCase("P")) {
            json.put("SUBSCRIPTION_GROUP_NAME", subscriptionGroupName);
            json.put("SUBSCRIPTION_GROUP_ID", subscriptionGroupId);
            json.put("SUBSCRIPTION_GROUP_LEVEL", subscriptionGroupLevel);
            json.put("UPGRADE_TYPE", subscriptionUpgradeOption);
            json.put("DOWNGRADE_TYPE", subscriptionDowngradeOption);
            json.put("SUBSCRIPTION_PERIOD", subscriptionPeriod);
            json.put("FREE_TRIAL_PERIOD", freeTrialPeriod);
            json.put("DISP_INTRODUCTORY_AMOUNT", dispIntroductoryAmount);
            json.put("INTRODUCTORY_AMOUNT", introductoryAmount);
            json.put("INTRO_CYCLES", introductoryPriceCycles);
            json.put("INTRO_PERIOD", introductoryPricePeriod);
        }

        return json;
    }

    public String getAmount() {
        return amount;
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

    public String getDispIntroductoryAmount() {
        return dispIntroductoryAmount;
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

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getIntroductoryAmount() {
        return introductoryAmount;
    }

    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    public String getIntroductoryPricePeriod() {
        return introductoryPricePeriod;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public String getKindType() {
        return kindType;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove rewards change this
     * object's list.
     */
    public List<Reward> getRewards() {
        return rewards;
    }

    public String getSource() {
        return source;
    }

    public String getSubscriptionDowngradeOption() {
        return subscriptionDowngradeOption;
    }

    public String getSubscriptionGroupId() {
        return subscriptionGroupId;
    }

    public int getSubscriptionGroupLevel() {
        return subscriptionGroupLevel;
    }

    public String getSubscriptionGroupName() {
        return subscriptionGroupName;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getSubscriptionUpgradeOption() {
        return subscriptionUpgradeOption;
    }

    /**
     * Changing amount or currencySymbol does not update dispAmount; set it separately to keep the
     * three in step.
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

    public void setDispIntroductoryAmount(String dispIntroductoryAmount) {
        this.dispIntroductoryAmount = dispIntroductoryAmount;
    }

    public void setDispName(String mDispName) {
        this.dispName = mDispName;
    }

    public void setDispNote(String mDispNote) {
        this.dispNote = mDispNote;
    }

    public void setDsntRate(String mDsntRate) {
        this.dsntRate = mDsntRate;
    }

    public void setFreeTrialPeriod(String freeTrialPeriod) {
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public void setImgUrl(String mImgUrl) {
        this.imgUrl = mImgUrl;
    }

    public void setIntroductoryAmount(String introductoryAmount) {
        this.introductoryAmount = introductoryAmount;
    }

    public void setIntroductoryPriceCycles(String introductoryPriceCycles) {
        this.introductoryPriceCycles = introductoryPriceCycles;
    }

    public void setIntroductoryPricePeriod(String introductoryPricePeriod) {
        this.introductoryPricePeriod = introductoryPricePeriod;
    }

    public void setItemId(String mItemId) {
        this.itemId = mItemId;
    }

    public void setProductId(String mProductId) {
        this.productId = mProductId;
    }

    public void setSource(String mSource) {
        this.source = mSource;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    /**
     * Every String field starts as "", so values never set appear as empty strings in the JSON
     * rather than null.
     */
    private String itemId = "";//상품번호
    private String productId = "";//스토어 상품번호
    private String amount = "";//매출가격
    private String currencyCd = "";//통화코드
    private String currencySymbol = "";//통화기호
    private String dispAmount = "";//Display 매출가격
    private String dispName = "";//Display 아이템명
    private String dispNote = "";//Display 아이템설명
    private String dsntRate = "";//할인율
    private String imgUrl = "";//상품이미지URL
    /**
     * Never read from JSON; only setSource changes this default, and only the static serializer
     * writes it.
     */
    private String source = "zalvovan";//리워드 제공경로
    private String itemType = "";
    private List<Reward> rewards = new ArrayList<Reward>();
    // 구독정보
    private String kindType = "D";                                                      // 상품종류(D:일반/P:구독)
    private String subscriptionPeriod = "";                                             // 구독주기
    private String freeTrialPeriod = "";                                                // 무료 체험기간 (INTRO_PERIOD)
    private String dispIntroductoryAmount = "";                                         // 초기 프로모션 금액 (통화기호 포함)
    private String introductoryAmount = "";                                             // 초기 프로모션 금액
    private String introductoryPriceCycles = "";                                        // 초기 프로모션 지속회수 (INTRO_CYCLES)
    private String introductoryPricePeriod = "";                                        // 초기 프로모션 주기 (INTRO_PERIOD)
    private String subscriptionGroupId = "";                                            // 구독 그룹ID (SUBSCRIPTION_GROUP_ID)
    private String subscriptionGroupName = "";                                          // 구독 그룹명 (SUBSCRIPTION_GROUP_NAME)
    private int subscriptionGroupLevel = 0;                                             // 구독 그룹레벨 (SUBSCRIPTION_GROUP_LEVEL)
    private String subscriptionUpgradeOption = "";                                      // 업그레이드 선택사항 (UPGRADE_TYPE)
    private String subscriptionDowngradeOption = "";                                    // 다운그레이드 선택사항 (DOWNGRADE_TYPE)

    /**
     * A non-static inner class, so each Reward needs an enclosing IAPSku instance, which
     * getRewardData supplies implicitly.
     */
    public class Reward {
        private String itemId = "";
        private String itemName = "";

        public Reward(String itemId, String itemName) {
            this.itemId = itemId;
            this.itemName = itemName;
        }

        public String getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

        /**
         * A JSONException is printed and the object built so far is returned, so callers never see
         * an exception.
         */
        public JSONObject getJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("ITEMID", itemId);
                obj.put("ITEMNAME", itemName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }
}
