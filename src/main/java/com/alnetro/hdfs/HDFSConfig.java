/*
 * Carries the Hadoop configuration and the two flags that HDFSConnection.makeConf parses from a
 * request's connection string and config JSON.
 */
package com.alnetro.hdfs;

import org.apache.hadoop.conf.Configuration;

public class HDFSConfig {
    private final Configuration conf;
    /**
     * Both flags are false unless the config JSON sets them.
     */
    private final boolean disablePartialCheck;
    private final boolean disableGunzip;

    public HDFSConfig(Configuration conf, boolean disablePartialCheck, boolean disableGunzip) {
        this.conf = conf;
        this.disablePartialCheck = disablePartialCheck;
        this.disableGunzip = disableGunzip;
    }

    public Configuration getConf() {
        return conf;
    }

    public boolean getDisablePartialCheck() {
        return disablePartialCheck;
    }

    public boolean getDisableGunzip() {
        return disableGunzip;
    }
}
