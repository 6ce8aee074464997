// Stand-in for Fabric Answers' event base: the attributes an event carries.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class AnswersEvent {

    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    void put(String key, Object value) {
        mAttributes.put(key, value);
    }

    @Override
    public String toString() {
        return mAttributes.toString();
    }
}
