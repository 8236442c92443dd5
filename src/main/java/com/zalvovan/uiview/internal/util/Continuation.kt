package com.zalvovan.uiview.internal.util

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

/** Hands an asynchronous answer to WebViewUtil.toSync, which waits for it. */
class Continuation<T>(private val deque: ArrayDeque<T>, private val latch: CountDownLatch) {
    fun submit(value: T) {
        deque.add(value)
        latch.countDown()
    }
}
