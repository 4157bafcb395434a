package com.alnetro.extractor.exposed;

import com.alnetro.config.PartitionInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

/**
 * This is the main interface for any extractor.
 */
public interface Extractor extends Closeable {

    /**
     * A named partition with its available offsets.
     */
    public class Partition {
        public final String name;
        public final long lowestAvailableOffset;
        public final long highestAvailableOffset;
        public final long futureAvailableOffset;

        /**
         * Extra arguments attached to this partition.
         */
        public final String extraArgs;

        public Partition(String name, long lowestOffset, long highestOffset, long futureHighestOffset, String extraArgs) {
            this.name = name;
            this.lowestAvailableOffset = lowestOffset;
            this.highestAvailableOffset = highestOffset;
            this.futureAvailableOffset = futureHighestOffset;
            this.extraArgs = extraArgs;
        }
        public Partition(String name, long lowestOffset, long highestOffset, long futureHighestOffset) {
            this(name, lowestOffset, highestOffset, futureHighestOffset, "");
        }
        /**
         * With no future offset given, it defaults to the highest offset, and extraArgs defaults
         * to "".
         */
        public Partition(String name, long lowestOffset, long highestOffset) {
            this(name, lowestOffset, highestOffset, highestOffset);
        }
        /**
         * Used when only a name and arguments matter; offsets are fixed at lowest 0 and highest
         * and future 1.
         */
        public Partition(String name, String extraArgs) {
            this(name, 0, 1, 1, extraArgs);
        }

        /**
         * Classes must match exactly, so a subclass instance never equals a Partition. extraArgs
         * may be null on either side, but name is dereferenced.
         */
        public boolean equals(Object obj) {
          if (obj == null) { return false; }
          if (obj.getClass() != getClass()) {
            return false;
          }
          final Partition other = (Partition) obj;
          return other.name.equals(name) &&
            other.lowestAvailableOffset == lowestAvailableOffset &&
            other.highestAvailableOffset == highestAvailableOffset &&
            other.futureAvailableOffset == futureAvailableOffset &&
            Objects.equals(other.extraArgs, extraArgs);
        }

        public int hashCode() {
          return Objects.hash(name, lowestAvailableOffset, highestAvailableOffset, futureAvailableOffset, extraArgs);
        }
    }

    /**
     * A List of all the files that should be loaded
     * @param ebpi the full partition info (connection string, credentials,
     * offsets); an extractor may ignore fields it does not need
     */
    Iterable<String> makeListFilesIterator(PartitionInfo ebpi) throws Exception;

    /**
     * A List of all the Partitions that should be loaded (with associated offsets).
     * Return null to signal that this extractor does not support the
     * listPartitions operation.
     * @param ebpi the full partition info (connection string, credentials,
     * offsets); an extractor may ignore fields it does not need
     */
    default Iterable<Partition> makeListPartitionsIterator(PartitionInfo ebpi) throws Exception {
        // Null means the operation is unsupported, which callers can tell apart from an empty
        // iterable meaning no partitions.
        return null;
    }

    /**
     * Does nothing by default; only extractors that need credential expansion override it.
     */
    default void expandCredentials(PartitionInfo ebpi, boolean standalone) throws Exception {
    }

    /**
     * Given a PartitionInfo return an InputStream containing the file
     * @param ebpi the full partition info (fileName, connectionString,
     * credentials); an extractor may ignore fields it does not need
     */
    InputStream extractFile(PartitionInfo ebpi) throws Exception;

    
    /**
     * optionally get a cookie to carry from processed records to the next iteration of this extractor
     */
    default byte[] getCookie() throws Exception {
        // Null means there is no cookie to carry forward.
        return null;
    }

    /**
     * optionally get extra metadata from this extractor
     */
    default Optional<Long> getExtraMetadata() throws Exception {
        return Optional.empty();
    }


    /**
     * optionally close this extractor.
     */
    default void close() throws IOException {
    }

}
