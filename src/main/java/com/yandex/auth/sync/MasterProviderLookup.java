/*
 * Picks one of the providers AmDetector finds to act as master, and builds content URIs from its
 * authority. Each candidate is scored by its package score, or by the provider score read through
 * TokenProviderReader when the package score is below 1. getMasterPackage and getMasterUri
 * consider every candidate, while getMasterExcludingSelfUri skips this app's own package.
 */
package com.yandex.auth.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.yandex.auth.sync.database.TokenProviderReader;
import com.yandex.auth.util.AccountUtils;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.auth.util.Clock;

import java.io.File;
import java.util.Collection;

/**
 * Finds a Provider that is to be used as master.
 * The package with the highest score is preferred. On equal scores, the one with the
 * earliest modification time is chosen.
 * @see AmDetector
 */
public class MasterProviderLookup extends ProviderLookup {

    static {
        AndroidUtils.buildLogTag(MasterProviderLookup.class);
    }

    public MasterProviderLookup(Context context) {
        super(context);
    }

    /**
     * Returns the modification time of the package's source file, Long.MIN_VALUE when that file is
     * missing, and 0 when the package is not found. A missing file therefore sorts earliest and
     * wins every tie on score.
     */
    private static long getLastModified(PackageManager packageManager, String packageName) {
        long lastModified = 0L;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            File file = new File(applicationInfo.sourceDir);
            lastModified = file.exists() ? file.lastModified() : Long.MIN_VALUE;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return lastModified;
    }

    private ProviderInfo findMasterProviderInfo(boolean excludeSelf) {
        ProviderInfo best = null;
        // Starting values: any score above -Integer.MAX_VALUE beats them, so the first eligible
        // candidate normally becomes the best.
        long bestTime = Long.MAX_VALUE;
        float bestPopularity = -Integer.MAX_VALUE;
        TokenProviderReader providerReader = new TokenProviderReader(context.getContentResolver());
        Collection<ProviderInfo> list = AmDetector.findProviders(packageManager, ownPackageName);
        new Clock();
        for (ProviderInfo current : list) {
            float popularity = AmDetector.getPackageScore(packageManager, current.packageName);
            // Scores below 1 fall back to the provider score. For example, a package score of 0.5
            // is replaced by whatever the provider reports.
            if (popularity < 1) {
                popularity = AmDetector.getProviderScore(providerReader, current);
            }

            long lastModified = getLastModified(packageManager, current.packageName);

            // With excludeSelf false every candidate is eligible; with true, only the own package
            // is skipped.
            boolean isNotSelf = !current.packageName.equals(ownPackageName) || !excludeSelf;
            // Example: two candidates scored 2 and modified at 500 and 300; the second wins on
            // time. A later candidate scoring 3 replaces both whatever its time. On equal score
            // and equal time the earlier candidate is kept.
            boolean isBetter = popularity > bestPopularity
                    || popularity == bestPopularity && lastModified < bestTime;
            if (isNotSelf && isBetter) {
                bestTime = lastModified;
                best = current;
                bestPopularity = popularity;
            }
        }
        return best;
    }

    @Override
    public final String getMasterPackage() {
        ProviderInfo info = findMasterProviderInfo(false);
        if (info != null) {
            return info.packageName;
        }
        return null;
    }

    /**
     * Returns null when no candidate is eligible or the winner has no authority.
     */
    private Uri buildMasterUri(boolean excludeSelf, String resource) {
        ProviderInfo best = findMasterProviderInfo(excludeSelf);

        if (best != null && best.authority != null) {
            return AccountUtils.buildUri(best.authority, resource);
        }
        return null;
    }

    public final Uri getMasterUri(String resource) {
        return buildMasterUri(false, resource);
    }

    public final Uri getMasterExcludingSelfUri(String resource) {
        Uri result = buildMasterUri(true, resource);
        new StringBuilder("Finish getMasterExcludingSelfProviderUri(). return: ").append(result);
        return result;
    }
}
