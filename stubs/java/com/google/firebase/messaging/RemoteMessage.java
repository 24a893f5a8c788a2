// Stand-in for Firebase's messaging SDK: a received push message and its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    /** The bundle's values as strings (null values left out). */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null) data.put(key, String.valueOf(value));
        }
        mData = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() {
        return mData;
    }
}
