/*
 * Copies standard input into a file on HDFS whose path is the prefix derived from the partition
 * info. It builds the Hadoop configuration and FileSystem from the partition, then splits the
 * prefix at its last slash to get the parent directory. With validate set, it only checks that the
 * directory exists and the file does not, reports each failed check through HDFSConnection, and
 * returns without writing. Otherwise it streams stdin into a newly created file. Afterwards it
 * closes the input, flushes and closes the output, and closes the filesystem, each in its own try
 * so a failure doesn't skip the later steps.
 */
package com.alnetro.egressor.hdfs;

import com.alnetro.config.PartitionInfo;
import com.alnetro.egressor.exposed.Egressor;
import com.alnetro.hdfs.HDFSConfig;
import com.alnetro.hdfs.HDFSConnection;

import java.io.BufferedInputStream;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSEgressor implements Egressor {

    @Override
    public void selectIntoFile(PartitionInfo epi, boolean validate) throws Exception {
        // Configure fs
        HDFSConfig conf = HDFSConnection.makeConf(epi);
        FileSystem fs = FileSystem.get(conf.getConf());

        // Extract paths
        String prefix = HDFSConnection.getPrefix(epi);
        int slashSplit = prefix.lastIndexOf("/");
        // The directory keeps its trailing slash: prefix "/data/out/part1" gives "/data/out/", and
        // a prefix with no slash gives "/".
        Path directoryPath = new Path(slashSplit == -1 ? "/" : prefix.substring(0, slashSplit + 1));
        Path filePath = new Path(prefix);

        if (validate) {
            try {
                if (!fs.exists(directoryPath)) {
                    throw new IllegalArgumentException("Directory does not exist");
                }
            }
            catch (Exception e) {
                HDFSConnection.reportError("validating as directory does not exist", e);
            }

            try {
                if (fs.exists(filePath)) {
                    throw new IllegalArgumentException("File already exists");
                }
            }
            catch (Exception e) {
                HDFSConnection.reportError("validating as file already exists", e);
            }
            return;
        }

        // Copy stdin into the target file
        FSDataOutputStream out = null;
        BufferedInputStream in = null;
        try {
            out = fs.create(filePath);
            in = new BufferedInputStream(System.in);

            byte[] buf = new byte[4096];
            int numBytes = 0;
            // Copies 4096 bytes at a time; read returns -1 at end of stream, which ends the loop.
            while ((numBytes = in.read(buf, 0, 4096)) > 0) {
                out.write(buf, 0, numBytes);
            }
        } catch (Exception e) {
            HDFSConnection.reportError("writing to file from stdin", e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                System.err.println("Failed to close in");
            }

            try {
                out.flush();
            } catch (Exception e) {
                System.err.println("Failed to flush out");
            }

            try {
                out.close();
            } catch (Exception e) {
                System.err.println("Failed to close out");
            }

            try {
                fs.close();
            } catch (Exception e) {
                System.err.println("Failed to close fs");
            }
        }
    }

}
