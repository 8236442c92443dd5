package com.zalvovan.emailauth;

/** What EmailAuth.execute runs: the action (22 the email sign-in page, 23 the recovery email) and who hears its answer. */
public class Request {
    public int action;
    public Callback callback;
}
