package com.zalvovan.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's C++ side of the bridge, as the host plays it: every native callback that the bridge
 * makes is recorded here (and printed by the example).
 */
public final class NativeCalls {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                Object a = args[i];
                sb.append(a instanceof String ? "\"" + a + "\"" : a instanceof Object[] ? Arrays.toString((Object[]) a) : String.valueOf(a));
            }
            return sb.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    static boolean print;

    private NativeCalls() {
    }

    public static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        if (print) System.out.println("  <- " + call);
    }

    public static synchronized List<Call> all() {
        return new ArrayList<>(calls);
    }

    public static synchronized int count() {
        return calls.size();
    }

    public static synchronized void clear() {
        calls.clear();
    }

    /** The arguments of the last callback of that name (e.g. "nativeOnSetZone"), or null. */
    public static synchronized Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call c = calls.get(i);
            if (c.name.endsWith("." + name)) return c.args;
        }
        return null;
    }
}
