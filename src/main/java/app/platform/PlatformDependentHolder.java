package app.platform;

import name.ClassId;

/**
 * Holds the ID of the class `kotlin.internal.PlatformDependent`.
 */
public abstract class PlatformDependentHolder {
    /**
     * Built once at class load; every caller gets this same instance.
     */
    private static final ClassId platformDependentClass = new ClassId("kotlin.internal.PlatformDependent");

    public static final ClassId getPlatformDependentClass() {
        return platformDependentClass;
    }
}
