/*
 * Supplies a user's id, type and string options to the analytics reporters.
 */
package com.yandex.android.analytics;

import java.util.Map;

public interface UserProfile {

    String getId();
    String getType();
    Map<String,String> getOptions();

}
