package com.zalvovan.uiview;

/**
 * Single-method callback for terms window state changes, so it can be supplied as a lambda.
 */
public interface TermsOfServiceEventListener {
    /**
     * TermsOfService 상태 이벤트
     * @param state {@link TermsOfServiceState}
     */
    void onEvent(TermsOfServiceState state);
}
