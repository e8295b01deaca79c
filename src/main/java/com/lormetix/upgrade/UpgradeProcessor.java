/*
 * Lazy singleton for the course root; the holder class is initialised on the first instance()
 * call, which the JVM does once and thread-safely.
 */
package com.lormetix.upgrade;

/**
 * Holds the root folder of course upgrades.
 */
public class UpgradeProcessor {
    private String courseRootPath;

    private UpgradeProcessor() {}

    public static UpgradeProcessor instance() {
        return _Inner.instance;
    }

    private static class _Inner {
        private static final UpgradeProcessor instance = new UpgradeProcessor();
    }

    public String getCourseRootPath() {
        return courseRootPath;
    }

    public void setCourseRootPath(String courseRootPath) {
        this.courseRootPath = courseRootPath;
    }
}
