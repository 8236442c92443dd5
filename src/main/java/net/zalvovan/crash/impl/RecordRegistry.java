package net.zalvovan.crash.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one NetworkData per thread id, so a stream opened on a thread finds the record created for
 * that same thread's request.
 */
class RecordRegistry {

    private Map<Long, NetworkData> records;

    private RecordRegistry() {
        records = new ConcurrentHashMap<Long, NetworkData>();
    }

    static synchronized RecordRegistry getInstance() {
        if (InstanceHolder.instance == null) {
            InstanceHolder.instance = new RecordRegistry();
        }
        return InstanceHolder.instance;
    }

    NetworkData getRecord(long id) {
        return records.get(id);
    }

    void putRecord(long id, NetworkData record) {
        records.put(id, record);
    }

    void removeRecord(long id) {
        records.remove(id);
    }

    private static class InstanceHolder {
        private static RecordRegistry instance = null;
    }
}
