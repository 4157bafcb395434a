/*
 * Declares one operation that takes partition info and a validate flag, for writing data into a
 * file.
 */
package com.alnetro.egressor.exposed;

import com.alnetro.config.PartitionInfo;

public interface Egressor {
    public void selectIntoFile(PartitionInfo epi, boolean validate) throws Exception;
}
