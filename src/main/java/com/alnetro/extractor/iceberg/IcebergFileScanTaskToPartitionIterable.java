/*
 * Plans the files of one snapshot, optionally filtered by a where clause, and exposes each
 * FileScanTask as an extractor partition. Each partition's extra arguments hold the task as JSON
 * under "task", the form IcebergFileReader.read expects. close releases the planned tasks and then
 * the catalog.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonObject;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.expressions.Expression;

public class IcebergFileScanTaskToPartitionIterable implements CloseableIterable<Extractor.Partition> {
    private final org.apache.iceberg.io.CloseableIterable<FileScanTask> fileScanTasks;
    private final Catalog catalog;
    
    /**
     * The where clause is parsed against the table's current schema; a null or empty clause plans
     * every file in the snapshot.
     */
    public IcebergFileScanTaskToPartitionIterable(Catalog catalog, Snapshot snapshot, Table table, String whereClause) {
        if(whereClause != null && !whereClause.isEmpty()) {
            Expression expr = org.apache.iceberg.expressions.ExpressionParser.fromJson(whereClause, table.schema());
            this.fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).filter(expr).planFiles();
        }
        else {
            this.fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).planFiles();
        }
        this.catalog = catalog;
    }

    @Override
    public void close() {
        try {
            this.fileScanTasks.close();
            // The catalog is closed only if it is Closeable; an IOException from closing the tasks
            // ends the extractor before the catalog is reached.
            if (this.catalog instanceof Closeable) {
                ((Closeable) this.catalog).close();
            }
        } catch (IOException e) {
            ExtractorDriver.exitOnException("closing tasks iterable", e);
        }
    }

    @Override
    public Iterator<Extractor.Partition> iterator() {
        // Each call opens a new iterator over the same planned tasks.
        return new Iterator<Extractor.Partition>() {
            private final Iterator<FileScanTask> taskIterator = fileScanTasks.iterator();
            
            @Override
            public boolean hasNext() {
                return taskIterator.hasNext();
            }

            @Override
            public Extractor.Partition next() {
                assert(this.hasNext());
                FileScanTask task = taskIterator.next();
                String taskString = org.apache.iceberg.ScanTaskParser.toJson(task);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("task", taskString);

                // The task JSON is stored as a string value inside another JSON object, so it ends
                // up escaped twice.
                taskString = new com.google.gson.Gson().toJson(jsonObject);
                
                // The partition name is the data file path followed by ":task", with offsets 0, 1,
                // 1.
                return new Extractor.Partition(task.file().path().toString() + ":task", 0L, 1L, 1L, taskString);
            }
        };
    }
}
