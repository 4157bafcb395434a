/*
 * Builds the incremental file listing for the modes other than one-time. It turns the cookie into
 * the chain of snapshots to list and checks that append mode sees only appends. It then hands the
 * chain, the starting snapshot and the mode's emit scope to IcebergFileListIterable.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.impl.ExtractorDriver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.iceberg.DataOperations;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.util.SnapshotUtil;

/**
 * Picks the snapshots to list incrementally: those after the snapshot the cookie names, oldest
 * first, up to the target. Without a cookie the target alone is listed, with the files it already
 * holds.
 */
class SnapshotFileScanner {
    /**
     * What is emitted of each snapshot: its added data files; also its delete files; also the
     * data and delete files it removed.
     */
    enum EmitScope {
        DATA_ADDED,
        ALL_ADDED,
        ALL_ADDED_REMOVED
    }

    static EmitScope emitScopeOf(IcebergExtractorConfig.IngestMode mode) {
        switch (mode) {
            case upsert: return EmitScope.ALL_ADDED;
            case full_sync: return EmitScope.ALL_ADDED_REMOVED;
            // Any mode other than upsert and full_sync, append included, emits only added data
            // files.
            default: return EmitScope.DATA_ADDED;
        }
    }

    static IcebergFileListIterable scan(Catalog catalog, Table table, byte[] cookie, Snapshot target, IcebergExtractorConfig config) {
        Snapshot before = null;
        List<Snapshot> snapshots = new ArrayList<>();
        if (cookie == null || cookie.length == 0) {
            snapshots.add(target);
        } else {
            // The cookie holds a decimal snapshot id as UTF-8 text, as IcebergExtractor writes it.
            long lastId = Long.parseLong(new String(cookie, StandardCharsets.UTF_8));
            before = table.snapshot(lastId);
            // Ends the process when that snapshot no longer exists or is not in the target's
            // history, for example after a rollback.
            if (before == null || !SnapshotUtil.isAncestorOf(table, target.snapshotId(), lastId)) {
                ExtractorDriver.exitOnError("snapshot %d named by the cookie is not an ancestor of snapshot %d", lastId, target.snapshotId());
            }
            // ancestorsBetween walks back from the target and leaves out lastId. For history 5, 6,
            // 7 with cookie 5 and target 7 it yields 7, 6, which is reversed to 6, 7. When the
            // target is the cookie's snapshot, the list is empty.
            SnapshotUtil.ancestorsBetween(table, target.snapshotId(), lastId).forEach(snapshots::add);
            Collections.reverse(snapshots);
        }
        // Unless unsupported modifications are ignored, append mode ends the process at the first
        // snapshot whose operation is not an append.
        if (config.ingestMode == IcebergExtractorConfig.IngestMode.append && !config.ignoreUnsupportedModifications) {
            for (Snapshot s : snapshots) {
                if (!DataOperations.APPEND.equals(s.operation())) {
                    ExtractorDriver.exitOnError("snapshot %d is a %s, which the append ingest mode does not support; set ignore_unsupported_modifications to list only its added data files",
                            s.snapshotId(), s.operation());
                }
            }
        }
        // before == null marks a first listing, in which the target's existing files are listed
        // too.
        return new IcebergFileListIterable(catalog, before, snapshots, table, config.whereClause, emitScopeOf(config.ingestMode), before == null);
    }
}
