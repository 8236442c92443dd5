package net.zalvovan.crash.impl;

/**
 * The crash report's tag: -1 for none, or which memory ran out.
 */
enum OutOfMemoryType {
    DEFAULT_VALUE(-1), NATIVE_OUT_OF_MEMORY(1), VM_OUT_OF_MEMORY(2);

    final int code;

    OutOfMemoryType(int code) {
        this.code = code;
    }

    int getValue() {
        return code;
    }
}
