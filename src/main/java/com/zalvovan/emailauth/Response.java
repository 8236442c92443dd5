package com.zalvovan.emailauth;

/** An EmailAuth request's answer: 0 success, -1 the player's cancel, else the failure's code. */
public class Response {
    public int resultCode;
    public String resultMessage;
}
