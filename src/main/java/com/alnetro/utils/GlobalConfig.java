/*
 * Holds process-wide mutable settings as static fields shared by all threads.
 */
package com.alnetro.utils;

public class GlobalConfig {
    // Test only: pause, in milliseconds, before each Iceberg file is listed.
    public static int s_forTestIcebergFileSleepMs = 0;
}
