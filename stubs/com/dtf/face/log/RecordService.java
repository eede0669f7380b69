/*
 * Stand-in for the face-verification SDK's RecordService, which no registry serves: records an
 * event (a level, its name, then key and value pairs), keeps it and logs it at that level.
 */
package com.dtf.face.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordService {
    private static final RecordService INSTANCE = new RecordService();
    private final List<String> records = new ArrayList<>();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public synchronized void recordEvent(int level, String event, String... keyValues) {
        String record = event + " " + Arrays.toString(keyValues);
        records.add(record);
        Log.println(level, "RecordService", record);
    }
}
