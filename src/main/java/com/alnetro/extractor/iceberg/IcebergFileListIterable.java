package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.io.FileIO;

class IcebergFileListIterable implements CloseableIterable<Extractor.Partition>
{

    Catalog m_catalog;
    Snapshot m_snapshot;
    Map<Integer, PartitionSpec> m_partitionSpecs;
    FileIO m_fileIO;
    boolean m_withDeleteFiles;
    Schema m_schema;

    IcebergFileListIterable(Catalog catalog, Snapshot snapshot, Table table, boolean withDeleteFiles)
    {
        m_catalog = catalog;
        m_snapshot = snapshot;
        m_partitionSpecs = table.specs();
        m_fileIO = table.io();
        m_withDeleteFiles = withDeleteFiles;
        // Uses the schema recorded for this snapshot, not the table's current schema, so files are
        // read with the columns as they stood at that snapshot.
        m_schema = table.schemas().get(m_snapshot.schemaId());
    }

    @Override
    public Iterator<Extractor.Partition> iterator()
    {
        // Each call builds a fresh iterator, so the listing can be walked more than once.
        return new IcebergFileListIterator(m_snapshot, m_partitionSpecs, m_fileIO, m_withDeleteFiles, m_schema);
    }

    @Override
    public void close()
    {
        try {
            // Closing the iterable closes the catalog it was given, but only when the catalog is
            // Closeable.
            if (m_catalog instanceof Closeable) {
                ((Closeable) m_catalog).close();
            }
        } catch (IOException e) {
            // This close() declares no checked exception, so the IOException cannot be rethrown.
            ExtractorDriver.exitOnException("closing files iterable", e);
        }
    }
}
