package com.alnetro.extractor.hdfs;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.exposed.PositionedReadable;
import com.alnetro.hdfs.HDFSConfig;
import com.alnetro.hdfs.HDFSConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSExtractor implements Extractor {

    public HDFSExtractor() {
    }

    /**
     * Returns null rather than an empty list when the filesystem or the prefix status cannot be
     * obtained, after reporting the error.
     */
    public Iterable<String> makeListFilesIterator(PartitionInfo bpi) throws Exception {
        HDFSConfig conf = HDFSConnection.makeConf(bpi);

        FileSystem fs = null;
        try {
            fs = FileSystem.get(conf.getConf());
        } catch (Exception e) {
            HDFSConnection.reportError("creating hdfs filesystem object", e);
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();

        String file = HDFSConnection.getPrefix(bpi);
        FileStatus status = null;
        try {
            status = fs.getFileStatus(new Path(file));
        } catch (Exception e) {
            HDFSConnection.reportError("opening file or directory", e);
            return null;
        }

        // The prefix may name a single file; walkDirectory then adds just that one entry.
        walkDirectory(status, fs, conf, bpi, result);
        return result;
    }

    /**
     * Recurse over a directory within HDFS and find all the files that are eligible for consumption. Example usage:
     *
     * ArrayList<String> result = new ArrayList<String>();
     * walkDirectory(status, fs, conf, bpi, result);
     *
     * @param status The status of the current file which may be a directory or not.
     * @param fs The filesystem for HDFS.
     * @param conf The config for HDFS.
     * @param bpi The pipeline info for AlneTro.
     * @param result The list of eligible files to be consumed.
     */
    private void walkDirectory(FileStatus status, FileSystem fs, HDFSConfig conf, PartitionInfo bpi, ArrayList<String> result) throws Exception {
        if (status.isDirectory()) {
            FileStatus[] files = fs.listStatus(status.getPath());

            // check if this directory is a partially written directory
            // this means all the files inside should be named "part",
            // optionally followed by "-m" or "-r", then a 4 or 5 digit
            // number, and the only directory permitted is "_temporary".
            //
            // additionally the "_SUCCESS" file is permitted and indicates no
            // further activity is or will take place in this directory
            boolean hasSuccessFile = false;
            // Starts true and is cleared by any subdirectory other than _temporary or any file not
            // shaped like part-00000, part-m-00001 or part-r-12345-x.gz.
            boolean isPartialDir = true;
            Set<String> copyingFiles = new HashSet<String>();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    if (!files[i].getPath().getName().equals("_temporary")) {
                        isPartialDir = false;
                    }
                } else {
                    String file = files[i].getPath().getName();
                    if (file.equals("_SUCCESS")) {
                        hasSuccessFile = true;
                    } else if (!file.matches("^part(-[mr])?-[0-9]{4,5}(-.+)?(.gz)?$")) {
                        isPartialDir = false;
                    }

                    // Since this file is in the middle of being copied,
                    // we want to ignore the actual data
                    if (file.endsWith("._COPYING_")) {
                        // Stores the marker's full path so the second pass can skip the file it is
                        // copying into.
                        copyingFiles.add(files[i].getPath().toString());
                    }
                }
            }
            // A _SUCCESS file overrides the naming check. An empty directory stays partial and is
            // skipped.
            isPartialDir = isPartialDir && !hasSuccessFile;

            // if this is a partially written directory then ignore it for our purposes
            if(isPartialDir && !conf.getDisablePartialCheck()) {
                return;
            }

            for (int i = 0; i < files.length; i++) {
                // Copy markers are never listed themselves.
                if(files[i].getPath().getName().endsWith("._COPYING_")) {
                    continue;
                }
                // _temporary is skipped even when the directory is complete or the partial check
                // is disabled.
                if(files[i].getPath().getName().equals("_temporary")) {
                    continue;
                }

                // A file x is skipped while a sibling x._COPYING_ exists.
                if (copyingFiles.contains(files[i].getPath().toString()+"._COPYING_")) {
                    continue;
                }

                walkDirectory(files[i], fs, conf, bpi, result);
            }
        } else {
            // _SUCCESS markers are never listed, at any depth.
            if(status.getPath().getName().equals("_SUCCESS")) {
                return;
            }
            if (status.getPath().toString().startsWith(bpi.getConnectionString())) {
                result.add(status.getPath().toString().substring(bpi.getConnectionString().length()));
            } else {
                // Fallback for paths whose scheme or authority are written differently from the
                // connection string: only the URI path is compared with the prefix.
                String p = status.getPath().toUri().getPath();
                String b = HDFSConnection.getPrefix(bpi);
                if (p.startsWith(b)) {
                    result.add(p.substring(b.length()));
                } else {
                    // A file under neither the connection string nor the prefix is reported and
                    // not added to the result.
                    HDFSConnection.reportError(
                        "found unexpected file: " + status.getPath().toString() + " while reading url: " + bpi.getConnectionString(),
                        new Exception()
                    );
                }
            }
        }
    }

    /**
     * Gives random access through readAt; the size is fetched once when the stream is constructed.
     */
    static class HDFSExtractorInputStream extends PositionedReadable {
        FSDataInputStream in;
        long size;

        /**
         * Failures are reported instead of thrown from the constructor.
         */
        HDFSExtractorInputStream(FileSystem fs, Path path) {
            try {
                in = fs.open(path);
            } catch (Exception e) {
                HDFSConnection.reportError("opening file", e);
            }

            try {
                size = fs.getFileStatus(path).getLen();
            } catch (Exception e) {
                HDFSConnection.reportError("reading file size", e);
            }
        }
        @Override
        public long size() {
            return size;
        }
        @Override
        public void readAt(long position, byte[] buffer) throws Exception {
            // Positional readFully fills the whole buffer from the given offset and leaves the
            // stream's own position unchanged.
            in.readFully(position, buffer);
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }
        @Override
        public void close() throws IOException {
            in.close();
        }
        @Override
        public void mark(int readLimit) {
            in.mark(readLimit);
        }
        @Override
        public boolean markSupported() {
            return in.markSupported();
        }
        @Override
        public int read() throws IOException {
            return in.read();
        }
        @Override
        public int read(byte[] b) throws IOException {
            return in.read(b);
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }
        @Override
        public void reset() throws IOException {
            in.reset();
        }
        @Override
        public long skip(long n) throws IOException {
            return in.skip(n);
        }
    }


    public InputStream extractFile(PartitionInfo bpi)
        throws Exception {
        HDFSConfig conf = HDFSConnection.makeConf(bpi);
        FileSystem fs = FileSystem.get(conf.getConf());
        String prefix = HDFSConnection.getPrefix(bpi);
        // An empty file name opens the prefix itself.
        Path path = new Path(bpi.getFileName().length() == 0 ? prefix : prefix + "/" + bpi.getFileName());

        try {
            // The extension test ignores case. The gzip branch returns a plain stream, so callers
            // get no readAt or size for compressed files.
            if (bpi.getFileName().toLowerCase().endsWith(".gz") && !conf.getDisableGunzip()) {
                return new GZIPInputStream(fs.open(path));
            } else {
                return new HDFSExtractorInputStream(fs, path);
            }
        } catch (Exception e) {
            HDFSConnection.reportError("opening file", e);
        }
        // Reached only after an open failure was reported; callers then receive null.
        return null;
    }
}
