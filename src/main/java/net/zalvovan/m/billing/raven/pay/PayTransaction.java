/*
 * Runs a payment against the billing proxy and the IAP store, reporting every outcome once through
 * the caller's OnPayCallback. startPayFlow registers the transaction, launches the store purchase,
 * verifies it with the server and consumes what the server approves. startRemainFlow instead
 * fetches unconsumed store transactions, verifies them and consumes the approved ones.
 * mVerifyType, written just before each sendVerify, tells the shared verifyCallback which flow's
 * rules to apply. The start methods must run first, since the callbacks read the activity,
 * transaction data, prefix and listener they store.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTransaction {

	private static final String TAG = "PayTransaction";

	/**
	 * Marks which flow issued the pending verify request; verifyCallback uses it to pick
	 * acceptance rules and the reported result code.
	 */
	private enum VerifyType {
		Purchase,
		Remain
	}

	/**
	 * Static, so the remaining-transactions guard is shared by every PayTransaction in the
	 * process, not per instance.
	 */
	private static final Object locked = new Object();
	private static boolean isWorked = false;

	private Activity mActivity;
	private TransactionData mTransactionData;
	private OnPayCallback payCallback;
	private VerifyType mVerifyType;

	/**
	 * First character a transaction id must start with for its purchase to be consumed after
	 * verification.
	 */
	private char mRemainPrefix = '0';

	private OnPurchaseListener purchaseListener = new OnPurchaseListener() {
		@Override
		public void onPurchase(IAPResult result, Purchase data) {
			try {
				if (result.isSuccess() && data != null) {
					Log.d(TAG, "Server verify purchases data : " + data.toJSONString());

					// Must be set before sendVerify, because verifyCallback reads it when the
					// server answers.
					mVerifyType = VerifyType.Purchase;

					List<Purchase> purchases = new ArrayList<>();
					purchases.add(data);
					String jsData = getPurchasesData(purchases);

					mNetwork.sendVerify(data.getApplicationId(), mTransactionData, jsData, verifyCallback);
				} else {
					if (payCallback != null) {
						payCallback.onPay(result, result.getResponse(), null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (payCallback != null) {
					payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
							IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
				}
			}
		}
	};

	/**
	 * Error code 0 means the server accepted the registration; its data is parsed as PurchaseData
	 * and a result of 0 opens the store purchase. Codes 300 to 309 are reported as RESPONSE_OK
	 * without starting any purchase, e.g. 305 gives OK. Any other code is passed through with the
	 * BILL_REGIST_ERROR message.
	 */
	private OnRegistCallback registCallback = new OnRegistCallback() {
		@Override
		public void onRegist(int errorCode, String data) {
			if (errorCode == 0) {
				try {
					PurchaseData purchaseData = new PurchaseData(data);
					if (purchaseData.getResult() == 0) {
						IAP.purchase(purchaseData, purchaseListener);
					} else {
						if (payCallback != null) {
							payCallback.onPay(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR),
									IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (payCallback != null) {
						payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
								IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
					}
				}
			} else if (errorCode >= 300 && errorCode < 310) {
				if (payCallback != null) {
					payCallback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK.getResponse(),
							IAPResult.IAPResponse.RESPONSE_OK.getMessage()),
							IAPResult.IAPResponse.RESPONSE_OK.getResponse(), null);
				}
			} else {
				if (payCallback != null) {
					payCallback.onPay(new IAPResult(errorCode, IAPResult.IAPResponse.BILL_REGIST_ERROR.getMessage()),
							errorCode, null);
				}
			}
		}
	};

	private OnVerifyCallback verifyCallback = new OnVerifyCallback() {
		@Override
		public void onVerify(final int errorCode, String data) {
			// Purchase verification proceeds only on 0, while Remain proceeds on anything except
			// -999; e.g. code 5 is parsed for Remain but reported as a verify error for Purchase.
			if ((mVerifyType == VerifyType.Purchase && errorCode == 0) ||
					(mVerifyType == VerifyType.Remain && errorCode != -999)) {
				try {
					final ConsumeData consumeData = new ConsumeData(false, data);

					List<ConsumeData.Result> cResultData = consumeData.getResults();
					// Maps each server result's transaction id to its original transaction id,
					// used by the prefix filter below.
					Map<Long, Long> consumeMap = new HashMap<>();
					if (cResultData != null && cResultData.size() > 0) {
						for (ConsumeData.Result rd : cResultData) {
							consumeMap.put(rd.transactionId, rd.originalTransactionId);
						}
					}

					List<Purchase> cData = new ArrayList<>();
					for (Purchase cd : consumeData.getConsumeData()) {
						long transactionId = cd.getTransactionId();
						// A purchase with no matching result makes get return null, and unboxing
						// it throws; the catch below then reports EXCEPTION_OCCURE.
						long originalTransactionId = consumeMap.get(cd.getTransactionId());
						// Keeps a purchase when the decimal form of either id starts with
						// mRemainPrefix. With prefix '3', id 3100 and original 9000 is kept, while
						// 9000 and 9100 is dropped.
						if (Long.toString(transactionId).charAt(0) == mRemainPrefix || Long.toString(originalTransactionId).charAt(0) == mRemainPrefix) {
							Log.d(TAG, "add consumeData - " + transactionId + "(" + originalTransactionId + ")");
							cData.add(cd);
						}
					}

					consumeData.setConsumeData(cData);

					if (consumeData.getConsumeData().size() > 0) {
						// Consumption is started on the activity's UI thread; the verify callback
						// may arrive on another thread.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								OnConsumeItemsListener consumeListener = new OnConsumeItemsListener() {
									@Override
									public void onConsumeItems(IAPResult result) {
										if (payCallback != null) {
											payCallback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK),
													IAPResult.IAPResponse.RESPONSE_OK.getResponse(), null);
										}
									}
								};

								// For Remain the outcome comes from the server: when errorCode is
								// RESPONSE_OK, the first server result replaces it, and anything
								// not OK is reported with the BILL_VERIFY_ERROR message.
								if (mVerifyType == VerifyType.Remain) {
									consumeListener = new OnConsumeItemsListener() {
										@Override
										public void onConsumeItems(IAPResult result) {
											if (payCallback == null) {
												return;
											}

											int cResult = errorCode;
											if (cResult == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
												List<ConsumeData.Result> results = consumeData.getResults();
												if (results != null && results.size() > 0) {
													cResult = results.get(0).result;
												}
											}

											if (cResult == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
												payCallback.onPay(new IAPResult(cResult), IAPResult.IAPResponse.RESPONSE_OK.getResponse(), null);
											} else {
												payCallback.onPay(new IAPResult(cResult, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()), cResult, null);
											}
										}
									};
								}

								IAP.consumeItems(consumeData, consumeListener);
							}
						});
					} else {
						// Nothing passed the filter. Purchase reports the first server result
						// code, or BILL_VERIFY_ERROR if there is none; Remain always reports
						// BILL_VERIFY_ERROR.
						int cResult = IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse();
						if (mVerifyType == VerifyType.Purchase) {
							List<ConsumeData.Result> results = consumeData.getResults();
							if (results != null && results.size() > 0) {
								cResult = results.get(0).result;
							}
						}

						if (payCallback != null) {
							payCallback.onPay(new IAPResult(cResult, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()),
									IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (payCallback != null) {
						payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE),
								IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
					}
				}
			} else {
				if (payCallback != null) {
					payCallback.onPay(new IAPResult(errorCode, IAPResult.IAPResponse.BILL_VERIFY_ERROR.getMessage()),
							IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), null);
				}
			}
		}
	};
	private Network mNetwork = new Network();

	public static PayTransaction newInstance() {
		return new PayTransaction();
	}

	/**
	 * reset false tries to take the guard: it returns true and sets the flag only if the flag was
	 * clear. reset true releases it: it returns true and clears the flag only if the flag was set.
	 */
	private boolean checkGetRemainTransactions(boolean reset) {
		synchronized (locked) {
			boolean result = isWorked == reset;
			if (!isWorked && !reset) {
				isWorked = true;
			} else if (isWorked && reset) {
				isWorked = false;
			}
			return result;
		}
	}

	private boolean createIAP() {
		boolean result = true;

		return result;
	}


	/**
	 * Each purchase's JSON string is parsed and collected into an array; a purchase whose JSON
	 * fails to parse is skipped, and an empty list gives "[]".
	 */
	private String getPurchasesData(List<Purchase> data) {
		JSONArray newArray = new JSONArray();
		for (int i = 0; i < data.size(); i++) {
			try {
				newArray.put(new JSONObject(data.get(i).toJSONString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return newArray.toString();
	}

	private void getRemainTransactions() {
		// If another remaining-transactions query already holds the guard, this call reports
		// INITIALIZE_FAIL instead of waiting.
		if (checkGetRemainTransactions(false) && createIAP()) {
			IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
				@Override
				public void onGetRemainTransactions(IAPResult result, List<Purchase> data) {
					try {
						Log.d(TAG, "onGetRemainTransactions: " + result.getResponse());
						Log.d(TAG, "message: " + result.getMessage());

						// Releases the guard before any further work, so the return, exception and
						// fall-through paths below all leave it free.
						checkGetRemainTransactions(true);

						if (result.isSuccess() && data != null && data.size() > 0) {
							RemainData remainData = new RemainData(mActivity, data);
							List<Purchase> purchases = remainData.getRemainData();
							if (purchases != null && purchases.size() > 0) {
								String jsData = getPurchasesData(purchases);

								mVerifyType = VerifyType.Remain;
								// The application id of the first purchase is sent for the whole
								// batch.
								mNetwork.sendVerify(purchases.get(0).getApplicationId(), mTransactionData, jsData, verifyCallback);
								return;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached when there is nothing to verify or an exception occurred; the store
					// result is forwarded with "0" as the third argument.
					if (payCallback != null) {
						payCallback.onPay(result, result.getResponse(), "0");
					}
				}
			});
		} else {
			if (payCallback != null) {
				payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL),
						IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), null);
			}
		}
	}

	private void purchase() {
		try {
			if (createIAP()) {
				mNetwork.sendRegist(mTransactionData, registCallback);
			} else {
				if (payCallback != null) {
					payCallback.onPay(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (payCallback != null) {
				payCallback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
			}
		}
	}

	@Override
	public void finalize() {
		Log.d(TAG, "calling finalize()");
	}

	/**
	 * Null act or data is rejected with PARAMETER_INVALIDATE before any field changes. Each start
	 * call overwrites the stored state, so two flows started on one instance share a single
	 * callback and verify type.
	 */
	public void startPayFlow(Activity act, TransactionData data, char remainPrefix, OnPayCallback listener) {
		if (act == null || data == null) {
			if (listener != null) {
				listener.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
			}
			return;
		}

		mActivity = act;
		mTransactionData = data;
		mRemainPrefix = remainPrefix;
		this.payCallback = listener;

		purchase();
	}

	public void startRemainFlow(Activity act, TransactionData data, char remainPrefix, OnPayCallback listener) {
		if (act == null || data == null) {
			if (listener != null) {
				listener.onPay(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
			}
			return;
		}

		mActivity = act;
		mTransactionData = data;
		mRemainPrefix = remainPrefix;
		this.payCallback = listener;

		getRemainTransactions();
	}
}
