package com.yandex.auth.base;

import com.yandex.auth.AmConfig;

/**
 * Anything that can hand out the AmConfig it works with (activities, fragments, presenters).
 */
public interface ConfigProvider {
	AmConfig getConfig();
}
