/*
 * Turns one Response constant into a Result by passing its domain, code, detail code and message
 * in that order. Response is a Serializable enum so that the sign-in activity can put it into a
 * Bundle for its ResultReceiver. Its detail code and message have setters. Enum constants are
 * single shared instances, so a value set on one is seen by every later use of that constant.
 */
package com.zalvovan.youtuberewards;

import com.zalvovan.Result;

import java.io.Serializable;

public final class YoutubeRewardsResult {
    private final Response mResponse;

    public YoutubeRewardsResult(Response mResponse) {
        this.mResponse = mResponse;
    }

    /**
     * Builds a new Result on each call from the constant's current values, so a message set after
     * this object was made still shows up.
     */
    public final Result getResult() {
        return new Result(this.mResponse.getDomain(), this.mResponse.getCode(), this.mResponse.getDetailCode(), this.mResponse.getErrorMessage());
    }

    public static enum Response implements Serializable {
        /**
         * Constructor arguments run detail code, message, code, domain. Both OK entries therefore
         * have detail code 0 and code 0 and differ only by message.
         */
        RESPONSE_OK_REWARD_EXIST(0,  "Reward is exist",  0,  "NETMARBLES_DOMAIN"),
        RESPONSE_OK_REWARD_NOT_EXIST(0,  "Reward is NOT exist",  0,  "NETMARBLES_DOMAIN"),
        UNKNOWN_ERROR(-1501000,  "Unknown error occurred",  65537,  "NETMARBLES_DOMAIN"),
        NOT_SIGNED_IN(-1501001,  "NOT signed in",  196610,  "NETMARBLES_DOMAIN"),
        NOT_CALLED_CREATED_SESSION(-1501003,  "Activity is null, Please call Session.createSession()",  196610,  "NETMARBLES_DOMAIN"),
        JSON_PARSING_FAIL(-1501004,  "Json parsing fail",  196613,  "NETMARBLES_DOMAIN"),
        EMPTY_GAME_CODE(-1501100,  "Game code is empty or null",  196610,  "NETMARBLES_DOMAIN"),
        EMPTY_GOOGLE_CLIENT_ID(-1501101,  "Google client Id is empty or null",  196610,  "NETMARBLES_DOMAIN"),
        ALREADY_WORKING(-1501102,  "Already working",  196614,  "NETMARBLES_DOMAIN"),
        EMPTY_INTENT(-1501200,  "Received intent is null",  65538,  "GOOGLEPLUS_DOMAIN"),
        EMPTY_SIGN_IN_ACCOUNT(-1501201,  "GoogleSignInAccount is null",  65538,  "GOOGLEPLUS_DOMAIN"),
        EMPTY_GPG_PLAYER(-1501202,  "GPG player is null",  65538,  "GOOGLEPLUS_DOMAIN"),
        USER_CANCELED(-1501204,  "User canceled",  131073,  "NETMARBLES_DOMAIN"),
        /**
         * Starts with an empty message, and the activity sets one with setErrorMessage before
         * sending it. The text stays on the shared constant until it is set again.
         */
        GOOGLE_API_EXCEPTION(-1501205,  "",  1048577,  "GOOGLEPLUS_DOMAIN");

        private final int code;

        /**
         * Not final because setErrorMessage replaces it on the shared constant.
         */
        private String errorMessage;

        private final String domain;

        /**
         * Not final because setDetailCode can replace it.
         */
        private int detailCode;

        /**
         * Parameter order differs from the getter order in getResult, so a new entry must give
         * detail code first and code third.
         */
        private Response(int detailCode,  String errorMessage,  int code,  String domain) {
            this.detailCode = detailCode;
            this.errorMessage = errorMessage;
            this.code = code;
            this.domain = domain;
        }

        public final int getCode() {
            return this.code;
        }

        public final int getDetailCode() {
            return this.detailCode;
        }

        public final String getDomain() {
            return this.domain;
        }

        public final String getErrorMessage() {
            return this.errorMessage;
        }

        public final void setDetailCode( int detailCode) {
            this.detailCode = detailCode;
        }

        public final void setErrorMessage( String  errorMessage) {
            this.errorMessage = errorMessage;
        }
    }
}
