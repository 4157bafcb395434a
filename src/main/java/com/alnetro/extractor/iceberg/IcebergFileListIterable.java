/*
 * Holds an Iceberg catalog, table, snapshot range, filter and emit settings, and hands them to a
 * new IcebergFileListIterator each time iteration starts, yielding extractor partitions. Closing
 * releases the catalog if it supports it.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;

class IcebergFileListIterable implements CloseableIterable<Extractor.Partition>
{

    /**
     * Kept only for close(); the iterators are never given the catalog.
     */
    Catalog m_catalog;
    Snapshot m_before;
    List<Snapshot> m_snapshots;
    Table m_table;
    String m_whereClause;
    SnapshotFileScanner.EmitScope m_emitScope;
    boolean m_withExisting;

    IcebergFileListIterable(Catalog catalog, Snapshot before, List<Snapshot> snapshots, Table table, String whereClause,
                            SnapshotFileScanner.EmitScope emitScope, boolean withExisting)
    {
        m_catalog = catalog;
        m_before = before;
        m_snapshots = snapshots;
        m_table = table;
        m_whereClause = whereClause;
        m_emitScope = emitScope;
        m_withExisting = withExisting;
    }

    @Override
    public Iterator<Extractor.Partition> iterator()
    {
        // Each call builds a fresh iterator from the same settings, so the iterable can be walked
        // more than once.
        return new IcebergFileListIterator(m_before, m_snapshots, m_table, m_whereClause, m_emitScope, m_withExisting);
    }

    @Override
    public void close()
    {
        try {
            // A catalog that isn't Closeable is left alone, making close() a no-op.
            if (m_catalog instanceof Closeable) {
                ((Closeable) m_catalog).close();
            }
        } catch (IOException e) {
            // The IOException goes to exitOnException with a context label instead of being
            // rethrown.
            ExtractorDriver.exitOnException("closing files iterable", e);
        }
    }
}
