package com.zalvovan;

public class UIView {
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();
    }
}
