/*
 * Copies a collection's elements into an array, sized at first from the collection's reported
 * size. Each function walks the iterator and trusts it over that size. If the iterator yields more
 * elements, the array grows by about half. If it yields fewer, the array is trimmed, or the
 * caller's array is null-marked after the last element. Empty collections return early without
 * iterating.
 */
package app.collections

private val EMPTY_ARRAY: Array<Any?> = arrayOf<Any?>()

fun toArray(collection: Collection<*>): Array<Any?> {
    // An empty collection returns the shared EMPTY_ARRAY rather than a new zero-length array each
    // time.
    if (collection.isEmpty())
        return EMPTY_ARRAY

    val iterator = collection.iterator()

    if (!iterator.hasNext())
        return EMPTY_ARRAY

    var index = 0
    var result = arrayOfNulls<Any?>(collection.size)
    while (true) {
        result[index++] = iterator.next()
        // The array is full; more elements mean the collection grew after size was read. Example:
        // index 10 gives (30 + 1) >>> 1 = 15.
        if (index >= result.size) {
            if (iterator.hasNext()) {
                //grow the array by 50%
                val newArraySize = (index * 3 + 1).ushr(1)
                // If the new size is not above index, it is capped at Integer.MAX_VALUE - 2, or
                // OutOfMemoryError is thrown once index is already that large.
                if (newArraySize <= index) {
                    //check integer overflow
                    if (index < Integer.MAX_VALUE - 2) {
                        result = result.copyOf(Integer.MAX_VALUE - 2)
                    } else {
                        throw OutOfMemoryError()
                    }
                } else {
                    result = result.copyOf(newArraySize)
                }
                continue
            } else {
                return result
            }
        }

        // Fewer elements than size were yielded. Example: size 5 but 3 elements gives copyOf(3).
        if (!iterator.hasNext()) {
            return result.copyOf(index)
        }
    }
}

/**
 * Same copy as toArray, but it reuses the caller's array when it fits. Otherwise it builds a new
 * array of the same component type by reflection.
 */
fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    if (collection.isEmpty()) {
        // The slot after the last (zero) elements is set to null, as at the end of the loop.
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }

    val iterator = collection.iterator()

    if (!iterator.hasNext()) {
        if (array.size > 0) {
            array[0] = null
        }
        return array
    }

    var index = 0
    var result = if (collection.size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array::class.java.componentType, collection.size) as Array<Any?>
    }

    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (iterator.hasNext()) {
                //grow the array by 50%
                val newArraySize = (index * 3 + 1).ushr(1)
                if (newArraySize <= index) {
                    //check integer overflow
                    if (index < Integer.MAX_VALUE - 2) {
                        result = result.copyOf(Integer.MAX_VALUE - 2)
                    } else {
                        throw OutOfMemoryError()
                    }
                } else {
                    result = result.copyOf(newArraySize)
                }
                continue
            } else {
                return result
            }
        }

        if (!iterator.hasNext()) {
            // The null only goes in the caller's array. Reaching here means index is below its
            // size, so the slot exists.
            if (result === array) {
                //mark the end of the elements with null
                result[index] = null
                return array
            }
            return result.copyOf(index)
        }
    }
}
