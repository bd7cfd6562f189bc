package com.yandex.auth.util;

import android.content.res.Resources;

/**
 * Finds a theme's variant of a resource by name: "name" + suffix of the same type and package;
 * the resource itself when there is no such variant.
 */
public final class ThemeResources {
    private final Resources resources;

    public ThemeResources(Resources resources) {
        this.resources = resources;
    }

    public int resolveWithSuffix(int resId, String suffix) {
        try {
            String name = resources.getResourceEntryName(resId);
            String type = resources.getResourceTypeName(resId);
            String pkg = resources.getResourcePackageName(resId);
            int variant = resources.getIdentifier(name + suffix, type, pkg);
            return variant != 0 ? variant : resId;
        } catch (Resources.NotFoundException e) {
            return resId;
        }
    }
}
