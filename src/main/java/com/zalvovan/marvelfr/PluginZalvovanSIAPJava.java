/*
 * Connects native game code to the billing library and the terms-of-service module. Every public
 * entry point posts a zero-delay runnable to the shared main-looper Handler, so the call returns
 * at once and the work runs later on the main thread. Results come back through the native methods
 * at the end, as JSON strings or numeric codes. InitIAP must run first: it registers the terms
 * listener that delivers CheckBuyLimit answers, and AntiFraud does nothing until it has run. The
 * m_isPurchase flag is shared across flows: Purchase sets it, GetRemainTransactions and Consume
 * clear it, and its value is passed to nativeOnPurchase and ConsumeData.
 */
package com.zalvovan.marvelfr;

import android.util.Log;

import com.zalvovan.uiview.TermsOfService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginZalvovanSIAPJava {
    /**
     * Tag for the single Log.d call in onSkuList, which logs even when PluginCommon logging is
     * off.
     */
    private static String tag = "IAP";

    /**
     * Set once by InitIAP's runnable. After that, later InitIAP calls return early; while it is
     * false, AntiFraud does not run.
     */
    private static boolean m_isInit = false;
    /**
     * True from the moment a Purchase runnable starts its request until the next
     * GetRemainTransactions or Consume runnable clears it. Callbacks read the value current when
     * they fire, not the value when their request was made.
     */
    private static boolean m_isPurchase = false;
    private static final String CURRENT_BILLING_STORE_TYPE = "googleplay";

    /**
     * Installs one listener for all terms-of-service results. Type 2 forwards coppaStatus to
     * PluginZalvovanSJava, type 1 forwards buyLimitLevel to nativeOnCheckBuyLimit, and any other
     * type is ignored. Each value is unboxed from the data map, so a missing key throws
     * NullPointerException.
     */
    private static void SetTermsOfServiceListener() {
        TermsOfService.setTermsOfServiceListener(new TermsOfService.TermsOfServiceListener() {
            @Override
            public void onReceived(int type, Map<String, Object> data) {
                switch (type) {
                    case 2: {
                        final int coppaStatus = (Integer) data.get("coppaStatus");

                        PluginZalvovanSJava.nativeOnCheckCoppaState(coppaStatus);
                    }
                    break;
                    case 1: {
                        final int buyLimitLevel = (Integer) data.get("buyLimitLevel");
                        PluginCommon.SetLog("[IAP_TEST] JAVA CheckBuyLimit, buyLimitLevel :" + buyLimitLevel);
                        nativeOnCheckBuyLimit(buyLimitLevel);
                    }
                    break;
                }
            }
        });
    }


    /**
     * Registration is deferred to the main thread. A second call finds m_isInit already true and
     * does nothing, so the listener is set only once.
     */
    public static void InitIAP() {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                if(m_isInit){
                    return;
                }
                m_isInit = true;
                PluginCommon.SetLog("[Monster] InitIAP");

                SetTermsOfServiceListener();
            }
        }, 0);
    }


    /**
     * Sends request type 1 with no arguments. The answer arrives through the type 1 case of the
     * listener set in SetTermsOfServiceListener, not as a return value.
     */
    public static void CheckBuyLimit() {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                TermsOfService.execute(1, new HashMap<String, Object>());
            }
        }, 0);
    }

    /**
     * Asks for the store's product list and always passes a JSON array string to
     * nativeOnGetSkuList. On success the array holds one object per product with itemid,
     * localcurrency, price, currencysymbol and dispamount; on failure it holds a single object
     * with errorcode and errormessage.
     */
    public static void RequestSkuList() {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                OnSkuListener skuListener = new OnSkuListener() {
                    @Override
                    public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                        Log.d(tag, "onSkuList:" + result.isSuccess());
                        String json = null;

                        // A successful result with a null or empty list also takes the error
                        // branch, reporting the result's response code and message.
                        if (result.isSuccess() && skuList != null && skuList.size() > 0) {
                            JSONArray jArray = new JSONArray();
                            for (int i = 0; i < skuList.size(); i++) {
                                IAPSku data = skuList.get(i);
                                JSONObject jobj = new JSONObject();
                                // A JSONException skips only this product, because the object is
                                // added to the array only after all five puts succeed.
                                try {
                                    jobj.put("itemid", data.getItemId());
                                    jobj.put("localcurrency", data.getCurrencyCd());
                                    jobj.put("price", data.getAmount());
                                    jobj.put("currencysymbol", data.getCurrencySymbol());
                                    jobj.put("dispamount", data.getDispAmount());
                                    jArray.put(jobj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            json = jArray.toString();
                        } else {
                            JSONArray jArray = new JSONArray();
                            JSONObject jobj = new JSONObject();
                            try {
                                // The response code is stored as a string, so errorcode is JSON
                                // text rather than a number.
                                jobj.put("errorcode", String.valueOf(result.getResponse()));
                                jobj.put("errormessage", result.getMessage());
                                jArray.put(jobj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            json = jArray.toString();
                        }

                        nativeOnGetSkuList(json);
                    }
                };

                SkuData data = new SkuData(CURRENT_BILLING_STORE_TYPE);
                IAP.skuList(data, skuListener);
            }
        }, 0);
    }



    /**
     * Fetches purchases the store still holds. A successful, non-empty list goes to
     * nativeOnPurchase as a JSON array along with the current m_isPurchase value. A failure or an
     * empty list triggers only nativeOnRemainTransation, with no code or message.
     */
    public static void GetRemainTransactions() {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                OnGetRemainTransactionsListener transactionsListener = new OnGetRemainTransactionsListener() {
                    @Override
                    public void onGetRemainTransactions(IAPResult result, List<Purchase> purchaseList) {
                        String purchase = null;
                        if(result.isSuccess() && purchaseList != null && purchaseList.size() > 0) {

                            if (m_isPurchase == true) {
                                PluginCommon.SetLog("[IAP_TEST] JAVA onGetRemainTransactions m_isPurchase is true");
                            }

                            PluginCommon.SetLog("[IAP_TEST] JAVA GetRemainTransactions nativeOnPurchase");

                            purchase = GetPurchaseListToJsonArray(purchaseList);

                            PluginCommon.SetLog("[IAP_TEST] JAVA GetRemainTransactions OnPurchase Success, purchase :" + purchase);


                            nativeOnPurchase(m_isPurchase ,purchase);
                        }
                        else
                        {
                             nativeOnRemainTransation();
                        }
                      }
                };

                // Cleared before the request, so the callback reports false unless a Purchase
                // runnable runs first and sets the flag again.
                m_isPurchase = false;
                IAP.getRemainTransactions(transactionsListener);
              }
        }, 0);
    }




    /**
     * Joins each purchase's toJSONString with commas inside brackets: two purchases give "[p0,p1]"
     * and an empty list gives "[]". The result is valid JSON only if each toJSONString is a JSON
     * value.
     */
    private static String GetPurchaseListToJsonArray(List<Purchase> purchaseList) {
        StringBuilder jsonArrayBuilder = new StringBuilder();

        jsonArrayBuilder.append("[");

        for(int i = 0; i < purchaseList.size(); ++i)
        {
            if (0 != i)
            {
                jsonArrayBuilder.append(",");
            }

            jsonArrayBuilder.append(purchaseList.get(i).toJSONString());
        }

        jsonArrayBuilder.append("]");

        return jsonArrayBuilder.toString();

     }


    /**
     * Consumes the purchase described by purchaseData, which is passed unchanged to ConsumeData
     * along with the m_isPurchase value read when the runnable runs. The callback sends only the
     * response code to nativeOnConsume, whether the consume succeeded or failed.
     */
    public static void Consume(String purchaseData) {

        PluginCommon.SetLog("[IAP_TEST] JAVA Consume:" + purchaseData);
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                OnConsumeItemsListener consumeItemsListener = new OnConsumeItemsListener() {
                    @Override
                    public void onConsumeItems(IAPResult result) {
                        PluginCommon.SetLog("[IAP_TEST] JAVA  onConsumeItems");
                        PluginCommon.SetLog("onConsumeItems:" + result.getMessage());

                        if(m_isPurchase == true)
                        {
                            PluginCommon.SetLog("[IAP_TEST] JAVA onConsumeItems m_isPurchase is true");
                        }

                        if (result.isSuccess()) {
                            PluginCommon.SetLog("[IAP_TEST] JAVA  onConsumeItems Success");
                        }


                        nativeOnConsume(result.getResponse());

                    }
                };
                ConsumeData consumeData = null;

                consumeData = new ConsumeData(m_isPurchase ,purchaseData);


                PluginCommon.SetLog("[IAP_TEST] JAVA  IAP.consumeItems");
                IAP.consumeItems(consumeData, consumeItemsListener);

                // Cleared only after consumeItems is called, so ConsumeData captures the flag
                // first, and a following GetRemainTransactions or Consume starts from false.
                m_isPurchase = false;
            }
        }, 0);
    }



    /**
     * Starts a purchase for skuId after setting m_isPurchase. On success, the single purchase is
     * wrapped as a one-element JSON array and sent with the flag to nativeOnPurchase, the same
     * call GetRemainTransactions uses, so both paths deliver the same array shape. On failure, the
     * response code, detail code and message go to nativeOnPurchaseFailed.
     */
    public static void Purchase(String skuId) {

        PluginCommon.SetLog("[IAP_TEST] JAVA Purchase:" + skuId);
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                OnPurchaseListener purchaseListener = new OnPurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase) {
                        PluginCommon.SetLog("[IAP_TEST] JAVA onPurchase");

                        if (result.isSuccess()) {

                            PluginCommon.SetLog("[IAP_TEST] JAVA onPurchase Success");

                            String strJsonArrayPurchase = GetPurchaseToJsonArray(purchase);

                            PluginCommon.SetLog("[IAP_TEST] JAVA onPurchase Success, purchase :" + strJsonArrayPurchase);

                            if(m_isPurchase == true)
                            {
                                PluginCommon.SetLog("[IAP_TEST] JAVA onPurchase m_isPurchase is true");
                            }

                            nativeOnPurchase(m_isPurchase, strJsonArrayPurchase);


                        } else {
                            final int errorCode = result.getResponse();
                            // Text form of the response code, used only in the log line below.
                            final String resultCode = Integer.toString(errorCode);

                            PluginCommon.SetLog("[IAP_TEST] nativeOnPurchaseFailed : " + result.getMessage() + ", resultCode : " + resultCode);

                            nativeOnPurchaseFailed(result.getResponse(), result.getDetailCode(), result.getMessage());
                        }
                    }
                };

                m_isPurchase = true;

                PurchaseData purchaseData = new PurchaseData(skuId);
                PluginCommon.SetLog("[IAP_TEST] JAVA  IAP.purchase");
                IAP.purchase(purchaseData, purchaseListener);

            }
        }, 0);
    }


    /**
     * Wraps one purchase as "[p]" to match the array shape that GetPurchaseListToJsonArray
     * produces.
     */
    private static String GetPurchaseToJsonArray(Purchase purchase) {
        StringBuilder jsonArrayBuilder = new StringBuilder();

        jsonArrayBuilder.append("[");

        jsonArrayBuilder.append(purchase.toJSONString());

        jsonArrayBuilder.append("]");

        return jsonArrayBuilder.toString();

    }


    /**
     * Runs the store check only after InitIAP has set m_isInit; before that, the runnable logs and
     * returns without any native callback. Both outcomes pass the response code as a decimal
     * string: to nativeOnFraud on success and to nativeOnFraudFailed otherwise.
     */
    public static void AntiFraud() {
        PluginCommon.getHandler().postDelayed(new Runnable() {
            public void run() {
                PluginCommon.SetLog("[IAP_TEST] AntiFraud");
                if(m_isInit == false)
                {
                    return;
                }

                OnFraudListener fraudListener = new OnFraudListener() {
                    @Override
                    public void onFraud(final IAPResult result) {

                        final int errorCode = result.getResponse();
                        final String resultCode = Integer.toString(errorCode);

                        if (result.isSuccess()) {
                            PluginCommon.SetLog("[IAP_TEST] IAP.antiFraud success");
                            PluginZalvovanSIAPJava.nativeOnFraud(resultCode);
                        } else {
                            PluginCommon.SetLog("[IAP_TEST] IAP.antiFraud faile" + resultCode);
                            PluginZalvovanSIAPJava.nativeOnFraudFailed(resultCode);
                        }
                    }
                };
                TransactionData antiFraudData = null;

                PluginCommon.SetLog("[IAP_TEST] IAP.antiFraud");
                antiFraudData = new TransactionData(CURRENT_BILLING_STORE_TYPE);
                IAP.antiFraud(antiFraudData, fraudListener);

            }
        }, 0);
    }



   /**
    * Implemented in native code and called only from the listener callbacks above, never directly
    * by the entry points.
    */
   public static native void nativeOnCheckBuyLimit(int buyLimitLevel);
   public static native void nativeOnGetSkuList(String json);
   public static native void nativeOnPurchase(boolean isPurchase, String purchaseKey);
   public static native void nativeOnPurchaseFailed(int resultCode, int detailCode, String message);
   public static native void nativeOnRemainTransation();
   public static native void nativeOnFraud(String resultCode);
   public static native void nativeOnFraudFailed(String resultCode);
   public static native void nativeOnConsume(int resultCode);
 }
