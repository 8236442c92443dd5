package com.zalvovan.uiview;

import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.Map;

/**
 * Result and API codes handed to onClosed and onFailed. The same values are repeated in Companion,
 * so change both copies together.
 */
public interface TermsListener {
    /**
     * The four non-negative codes match the RESULT_CLOSED_* pairs below, and the negative
     * RESULT_* codes match the RESULT_FAILED_* pairs with the same numbers.
     */
    int RESULT_SUCCESS                  = 0;
    int RESULT_ALREADY_AGREED           = 1;
    int RESULT_OPTIONAL_CANCELED        = 2;
    int RESULT_TERMS_EMPTY              = 3;
    int RESULT_CANCELED                 = -1;
    int RESULT_ALREADY_SHOWING          = -8;
    int RESULT_API_ALREADY_CALLED       = -9;

    /**
     * These three are well above -5100000, so from() never offsets them when they arrive as a pair
     * code.
     */
    int API_CODE_MULTIPLE_TERMS         = -1000;        //< 다중 약관 Code
    int API_CODE_SINGLE_TERMS           = -2000;        //< 단일 약관 Code
    int API_CODE_GET_SINGLE_TERMS_STATUS= -5000;        //< 단일 약관 상태 조회 API Code

    void onOpened();
	void onClosed(int resultCode, String resultMessage, Map<String, Boolean> data);
	void onFailed(int failCode, String description, Object parameters);

    /** RESULT_SUCCESS, 약관 동의 성공 */
    Pair<Integer, String> RESULT_CLOSED_SUCCESS                            = TuplesKt.to(0, "Success");

    /** RESULT_ALREADY_AGREED, 이미 약관 동의 함 */
    Pair<Integer, String> RESULT_CLOSED_ALREADY_AGREED                     = TuplesKt.to(1, "Already agreed");

    /** RESULT_OPTIONAL_CANCELED, 유저가 직접 선택 약관을 동의하지 않음 */
    Pair<Integer, String> RESULT_CLOSED_CANCELED_OPTIONAL                  = TuplesKt.to(2, "Canceled");

    /** RESULT_TERMS_EMPTY, 페이지가 비어 있음 */
    Pair<Integer, String> RESULT_CLOSED_TERMS_EMPTY                        = TuplesKt.to(3, "terms is empty");

    // Failed results. Codes at or below -5100000 are offset by from().
    /** RESULT_CANCELED, 유저가 창을 닫음 */
    Pair<Integer, String> RESULT_FAILED_CANCELED                           = TuplesKt.to(-1, "TermsOfService canceled");

    /** RESULT_ALREADY_SHOWING, 약관창이 현재 출력 중임 */
    Pair<Integer, String> RESULT_FAILED_ALREADY_SHOWING                    = TuplesKt.to(-8, "TermsOfService is already showing");

    /** RESULT_API_ALREADY_CALLED, Initialize가 완료되지 않은 상태에서 호출 */
    Pair<Integer, String> RESULT_FAILED_API_ALREADY_CALLED                 = TuplesKt.to(-9, "API already called. Wait for initialize");

    /** 알 수 없는 오류 */
    Pair<Integer, String> RESULT_FAILED_UNKNOWN_ERROR                      = TuplesKt.to(-5100000, "Unknown error");

    /** URL이 잘못 됨 */
    Pair<Integer, String> RESULT_FAILED_EMPTY_URL                          = TuplesKt.to(-5100002, "URL is empty or null");

    /** Activity가 잘못 되었거나 "Session.createSession"이 호출 되지 않음. */
    Pair<Integer, String> RESULT_FAILED_NOT_CRATE_SESSION                  = TuplesKt.to(-5100003, "Activity is null. Please call Session.createSession");

    /** 사용자가 현재 화면에서 벗어남 */
    Pair<Integer, String> RESULT_FAILED_ACTIVITY_FINISHING                 = TuplesKt.to(-5100010, "Activity is finishing");

    /** 네트워크 오류 */
    Pair<Integer, String> RESULT_FAILED_NETWORK_ERROR                      = TuplesKt.to(-5100013, "network error");

    /** 약관 가져오는 API 실패 */
    Pair<Integer, String> RESULT_FAILED_SERVER_FAILED                      = TuplesKt.to(-5100014, "server failed");

    /** API 호출을 위한 User의 GMC2를 가져오는데 실패 */
    Pair<Integer, String> RESULT_FAILED_GMC2_FAILED                        = TuplesKt.to(-5100017, "Fail to get GMC2");

    /** Terms code가 지정되지 않음 */
    Pair<Integer, String> RESULT_FAILED_TERMS_CODE_EMPTY                   = TuplesKt.to(-5100101, "TermsCode is null or empty");

    /** Companion.from, for callers that reach it through the interface. */
    static Pair<Integer, String> from(Pair<Integer, String> pair, int additionalCode) {
        return companion.from(pair, additionalCode);
    }

    @SuppressWarnings("unused")
    Companion companion = Companion.INSTANCE;

    /**
     * Holds the same int constants as the interface, and getters of its code/message pairs. A
     * single shared INSTANCE is exposed through the interface field companion.
     */
    final class Companion {
        public static final int API_CODE_GET_SINGLE_TERMS_STATUS = -5000;
        public static final int API_CODE_MULTIPLE_TERMS = -1000;
        public static final int API_CODE_SINGLE_TERMS = -2000;
        public static final int RESULT_ALREADY_AGREED = 1;
        public static final int RESULT_ALREADY_SHOWING = -8;
        public static final int RESULT_API_ALREADY_CALLED = -9;
        public static final int RESULT_CANCELED = -1;
        public static final int RESULT_OPTIONAL_CANCELED = 2;
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_TERMS_EMPTY = 3;

        static final Companion INSTANCE = new Companion();

        private Companion() {}

        /**
         * Requires a non-null pair with a non-null first value, since unboxing a null throws.
         * Codes above -5100000 come back as the same Pair object. Any other code gets
         * additionalCode added in plain int arithmetic, so the sum can wrap if additionalCode is
         * extreme. Example: NETWORK_ERROR (-5100013) with -1000 gives (-5101013, "network error").
         * CANCELED (-1) with -1000 stays (-1, ...). -5100000 itself is offset too.
         */
        public final Pair<Integer, String> from(Pair<Integer, String> pair, int additionalCode) {
            return (pair.getFirst() > -5100000 ? pair : TuplesKt.to(pair.getFirst() + additionalCode, pair.getSecond()));
        }

        /**
         * The getters return the shared constant pairs. The value each one carries appears in the
         * failure or closed callbacks.
         */
        public final Pair<Integer, String> getRESULT_CLOSED_ALREADY_AGREED() {
            return RESULT_CLOSED_ALREADY_AGREED;
        }

        public final Pair<Integer, String> getRESULT_CLOSED_CANCELED_OPTIONAL() {
            return RESULT_CLOSED_CANCELED_OPTIONAL;
        }

        public final Pair<Integer, String> getRESULT_CLOSED_SUCCESS() {
            return RESULT_CLOSED_SUCCESS;
        }

        public final Pair<Integer, String> getRESULT_CLOSED_TERMS_EMPTY() {
            return RESULT_CLOSED_TERMS_EMPTY;
        }

        public final Pair<Integer, String> getRESULT_FAILED_ACTIVITY_FINISHING() {
            return RESULT_FAILED_ACTIVITY_FINISHING;
        }

        public final Pair<Integer, String> getRESULT_FAILED_ALREADY_SHOWING() {
            return RESULT_FAILED_ALREADY_SHOWING;
        }

        public final Pair<Integer, String> getRESULT_FAILED_API_ALREADY_CALLED() {
            return RESULT_FAILED_API_ALREADY_CALLED;
        }

        public final Pair<Integer, String> getRESULT_FAILED_CANCELED() {
            return RESULT_FAILED_CANCELED;
        }

        public final Pair<Integer, String> getRESULT_FAILED_EMPTY_URL() {
            return RESULT_FAILED_EMPTY_URL;
        }

        public final Pair<Integer, String> getRESULT_FAILED_GMC2_FAILED() {
            return RESULT_FAILED_GMC2_FAILED;
        }

        public final Pair<Integer, String> getRESULT_FAILED_NETWORK_ERROR() {
            return RESULT_FAILED_NETWORK_ERROR;
        }

        public final Pair<Integer, String> getRESULT_FAILED_NOT_CRATE_SESSION() {
            return RESULT_FAILED_NOT_CRATE_SESSION;
        }

        public final Pair<Integer, String> getRESULT_FAILED_SERVER_FAILED() {
            return RESULT_FAILED_SERVER_FAILED;
        }

        public final Pair<Integer, String> getRESULT_FAILED_TERMS_CODE_EMPTY() {
            return RESULT_FAILED_TERMS_CODE_EMPTY;
        }

        public final Pair<Integer, String> getRESULT_FAILED_UNKNOWN_ERROR() {
            return RESULT_FAILED_UNKNOWN_ERROR;
        }
    }
}
