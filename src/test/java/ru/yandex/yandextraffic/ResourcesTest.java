package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void appResourcesResolveForEveryRPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Traffic", context.getString(R.string.app_name));
        assertEquals(R.string.settings_home, com.yandex.auth.R.string.settings_home);
        assertEquals("Home", context.getString(com.yandex.sslpinning.R.string.settings_home));
    }
}
