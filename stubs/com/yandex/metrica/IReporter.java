/*
 * Stand-in for the Metrica analytics library's reporter interface (not served by any registry in
 * the form this code calls). Only the members the project calls.
 */
package com.yandex.metrica;

import java.util.Map;

public interface IReporter {
    void onResumeSession();

    void onPauseSession();

    void reportEvent(String event);

    void reportEvent(String event, Map<String, Object> attributes);
}
