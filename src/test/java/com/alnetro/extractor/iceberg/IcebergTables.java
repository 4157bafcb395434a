/*
 * Builds Iceberg tables through Iceberg's own API, for the tests and from the command line. create
 * builds a catalog named "make" from the given properties, adds the namespace when needed and
 * makes an unpartitioned format-version 2 table with SCHEMA. dataFile writes rows to a new Parquet
 * file; append, deleteRow and overwrite each write one file and commit it as one snapshot, and
 * makeFourSnapshots chains them in a fixed order. main turns its arguments into catalog properties
 * and prints the resulting snapshot ids.
 */
package com.alnetro.extractor.iceberg;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.SupportsNamespaces;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.deletes.PositionDelete;
import org.apache.iceberg.encryption.EncryptedFiles;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.deletes.PositionDeleteWriter;
import org.apache.iceberg.types.Types;

/**
 * Makes the local tables the Iceberg tests and the README's example read, with Iceberg's API.
 * Usage: IcebergTables WAREHOUSE [PROPERTY=VALUE...] makes db.t there, in a HADOOP catalog unless
 * the catalog properties say otherwise (catalog name "make"): two appends, a row-level delete and
 * an overwrite, and prints the snapshot ids.
 */
public class IcebergTables {
    /**
     * Every row written here has id n and name "name" + n; id is required and name optional.
     */
    static final Schema SCHEMA = new Schema(
            Types.NestedField.required(1, "id", Types.IntegerType.get()),
            Types.NestedField.optional(2, "name", Types.StringType.get()));

    static Table create(Map<String, String> catalogProperties, String tableId) throws Exception {
        Catalog catalog = CatalogUtil.buildIcebergCatalog("make", catalogProperties, new Configuration());
        TableIdentifier id = TableIdentifier.parse(tableId);
        // Only catalogs that implement SupportsNamespaces can be asked, and createNamespace throws
        // when the namespace already exists, hence the check first.
        if (catalog instanceof SupportsNamespaces && !((SupportsNamespaces) catalog).namespaceExists(id.namespace())) {
            ((SupportsNamespaces) catalog).createNamespace(id.namespace());
        }
        // Format version 2 is needed for the position delete files that deleteRow commits.
        return catalog.createTable(id, SCHEMA, PartitionSpec.unpartitioned(), Map.of("format-version", "2"));
    }

    static DataFile dataFile(Table table, int... ids) throws Exception {
        GenericAppenderFactory factory = new GenericAppenderFactory(table.schema(), table.spec());
        // A random file name under the table's data folder keeps repeated writes from colliding.
        String path = table.location() + "/data/" + UUID.randomUUID() + ".parquet";
        // The null argument is the partition, which is fine because the spec is unpartitioned; the
        // output is wrapped without encryption.
        DataWriter<Record> writer = factory.newDataWriter(
                EncryptedFiles.plainAsEncryptedOutput(table.io().newOutputFile(path)), FileFormat.PARQUET, null);
        try (writer) {
            for (int id : ids) {
                GenericRecord r = GenericRecord.create(table.schema());
                r.setField("id", id);
                r.setField("name", "name" + id);
                writer.write(r);
            }
        }
        // toDataFile works only on a closed writer, because size and metrics are known only then,
        // so it must stay after the try block.
        return writer.toDataFile();
    }

    static DataFile append(Table table, int... ids) throws Exception {
        DataFile f = dataFile(table, ids);
        // One commit makes one snapshot; the returned DataFile is what deleteRow and overwrite
        // later refer to.
        table.newAppend().appendFile(f).commit();
        return f;
    }

    static DeleteFile deleteRow(Table table, DataFile file, long position) throws Exception {
        GenericAppenderFactory factory = new GenericAppenderFactory(table.schema(), table.spec());
        String path = table.location() + "/data/" + UUID.randomUUID() + "-deletes.parquet";
        PositionDeleteWriter<Record> writer = factory.newPosDeleteWriter(
                EncryptedFiles.plainAsEncryptedOutput(table.io().newOutputFile(path)), FileFormat.PARQUET, null);
        try (writer) {
            // Positions count rows in the data file from 0, so position 0 of a file holding ids 1
            // and 2 deletes id 1; the row itself is not needed, so it is null.
            writer.write(PositionDelete.<Record>create().set(file.path(), position, null));
        }
        DeleteFile deletes = writer.toDeleteFile();
        // A row delta adds the delete file without removing any data file.
        table.newRowDelta().addDeletes(deletes).commit();
        return deletes;
    }

    static DataFile overwrite(Table table, DataFile removed, int... ids) throws Exception {
        DataFile f = dataFile(table, ids);
        // The whole old file is swapped for the new one in a single snapshot, for example a file
        // holding 3 and 4 is replaced by one holding 5.
        table.newOverwrite().deleteFile(removed).addFile(f).commit();
        return f;
    }

    /** The four snapshots: append 1,2; append 3,4; delete row 1; overwrite 3,4 by 5. */
    static List<Long> makeFourSnapshots(Table table) throws Exception {
        DataFile first = append(table, 1, 2);
        DataFile second = append(table, 3, 4);
        // After this delete and the overwrite below, the live rows are 2 and 5.
        deleteRow(table, first, 0);
        overwrite(table, second, 5);
        // Reloads the table metadata from the catalog before its snapshots are read.
        table.refresh();
        List<Long> ids = new java.util.ArrayList<>();
        table.snapshots().forEach(s -> ids.add(s.snapshotId()));
        return ids;
    }

    public static void main(String[] args) throws Exception {
        // An argument with a scheme is kept as given; anything else is taken as a local path and
        // made absolute. The map is mutable so later PROPERTY=VALUE pairs can override type or
        // warehouse.
        Map<String, String> properties = new java.util.HashMap<>(Map.of("type", "hadoop",
                "warehouse", args[0].contains("://") ? args[0] : new File(args[0]).getAbsolutePath()));
        for (int i = 1; i < args.length; i++) {
            // Splits at the first '=', so values may contain '=' themselves; an argument with no
            // '=' makes substring throw.
            properties.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        Table table = create(properties, "db.t");
        System.out.println("snapshots of db.t, oldest first: " + makeFourSnapshots(table));
    }
}
