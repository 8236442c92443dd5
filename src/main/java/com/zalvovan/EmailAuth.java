package com.zalvovan;

import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Request;

/**
 * Email authentication: 22 shows the email sign-in page, whose sign-in stores the login it carries
 * (the EmailAuth channel's user); 23 shows the player's recovery email. The request's callback hears
 * the answer once.
 */
public class EmailAuth {
    public static void execute(Request request) {
        Log.APICalled("void EmailAuth.execute", "Parameters\naction : " + request.action);
        Executor.execute(request);
    }
}
