package com.zalvovan.uiview;

/**
 * What happened to a terms window (COPPA, buy limit): the state its TermsOfServiceEventListener
 * hears.
 */
public enum TermsOfServiceState {
    OPENED,
    CLOSED,
    FAILED
}
