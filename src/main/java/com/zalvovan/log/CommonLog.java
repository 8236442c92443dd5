package com.zalvovan.log;

import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.log.impl.LogManager;

import java.util.Map;

/**
 * The common log: the game's logs, and the elements that the game's own logs carry (its values and
 * log context), with a listener that hears when they change.
 */
public class CommonLog {
    public interface ElementListener {
        void onGetElements(String elements);
    }

    public interface CommonLogEventListener {
        void onUpdated();
    }

    public static void getElements(ElementListener listener) {
        CommonLogManager.getInstance().getElements(listener);
    }

    public static void setCommonLogEventListener(CommonLogEventListener listener) {
        CommonLogManager.getInstance().setCommonLogEventListener(listener);
    }

    public static void sendGameLog(int category, int subCategory, String command, Map<String, Object> dataSet) {
        LogManager.getInstance().sendGameLog(category, subCategory, command, dataSet);
    }
}
