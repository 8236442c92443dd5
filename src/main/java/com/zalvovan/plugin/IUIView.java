package com.zalvovan.plugin;

import com.zalvovan.UIView;

/** A part that shows views: the session gives it a range of view locations from setLocation(base, 0). */
public interface IUIView extends IRequest {
    void setLocation(int location, int unused);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
