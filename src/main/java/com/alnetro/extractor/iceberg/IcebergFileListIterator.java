/*
 * Turns a list of snapshots into a lazy stream of file partitions for the extractor. The
 * constructor primes the first partition, and each next() hands it out and calls moveForwardCommon
 * to find the following one, so hasNext only checks whether a partition is pending. Within a
 * snapshot the sources are drained in a fixed order: data manifests, then delete manifests, then
 * removed data files, then removed delete files. After that, setSnapshotIterators loads the next
 * snapshot and shifts the old one into snapshotBefore. Every manifest read goes through configure,
 * which applies the where clause, recast to the column types, as a row filter.
 */
package com.alnetro.extractor.iceberg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnetro.extractor.exposed.Extractor;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.GlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.iceberg.ContentFile;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileContent;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Iterates over the snapshots in order and emits one partition per file: the data files of each
// snapshot, and depending on the emit scope also its delete files and the data and delete files it
// removed. With a where clause, the manifests are filtered by it, and removed files are only emitted
// if they also match the filter in the snapshot before.
class IcebergFileListIterator implements Iterator<Extractor.Partition> {
  final static Logger logger = LoggerFactory.getLogger(IcebergFileListIterator.class);

  // State needed to create the files
  private final Iterator<Snapshot>                      snapshots;
  /**
   * Per-snapshot sources; null means the emit scope leaves this source out, and moveForwardCommon
   * treats that the same as exhausted.
   */
  private Iterator<ManifestFile>                        dataManifests = null;
  private Iterator<ManifestFile>                        deleteManifests = null;
  private Iterator<DataFile>                            removedDataFiles = null;
  private Iterator<DeleteFile>                          removedDeleteFiles = null;
  /**
   * Partitions from the last manifest or removed-file list that was read, handed out one at a time
   * before the next source is read.
   */
  private Iterator<Extractor.Partition>                 currPartList = Collections.emptyIterator();

  /**
   * Partition that next() will return; null once every snapshot is drained, which is what hasNext
   * reports.
   */
  Extractor.Partition                                   currPart;
  /**
   * Snapshot that removed files are checked against; it starts as the constructor's before
   * argument, may be null, and a null value skips the filter check on removed files.
   */
  Snapshot                                              snapshotBefore;
  private Snapshot                                      currSnapshot = null;
  private final              Table                      table;

  String                                                whereClause;
  SnapshotFileScanner.EmitScope                         emitScope;
  /**
   * True for a non-empty where clause; it only gates the removed-file check, while configure tests
   * the clause itself.
   */
  boolean                                               filterFiles;
  boolean                                               withExisting;
  /**
   * Paths added by the current snapshot; built and read only when withExisting is false.
   */
  private Set<CharSequence>                             currSnapAdded;

  /**
   * The first setSnapshotIterators call loads the first snapshot without touching snapshotBefore,
   * so that snapshot is compared with the before argument. moveForwardCommon(true) then primes
   * currPart; with an empty list nothing loads and currPart ends up null.
   */
  IcebergFileListIterator(Snapshot before, List<Snapshot> snapshotList, Table tb, String whereClause, SnapshotFileScanner.EmitScope emitScope, boolean withExisting) {
    this.snapshotBefore = before;
    this.snapshots = snapshotList.iterator();
    this.table = tb;
    this.whereClause = whereClause;
    this.emitScope = emitScope;
    this.filterFiles = whereClause != null && !whereClause.isEmpty();
    this.withExisting = withExisting;
    setSnapshotIterators();
    moveForwardCommon(true);
  }

  /**
   * Moves to the next snapshot and resets its per-snapshot iterators; the snapshot left becomes
   * snapshotBefore. Iterators outside the emit scope are set to null so moveForwardCommon skips
   * them. Does nothing once the snapshots are exhausted.
   */
  private void setSnapshotIterators() {
    if (snapshots.hasNext()) {
      Snapshot snapshot = snapshots.next();
      if (currSnapshot != null) {
        snapshotBefore = currSnapshot;
      }
      currSnapshot = snapshot;
      logger.debug("Outputting snapshot {}: {}", snapshot.snapshotId(), snapshot.operation());
      dataManifests = snapshot.dataManifests(table.io()).iterator();
      if (emitScope != SnapshotFileScanner.EmitScope.DATA_ADDED) {
        deleteManifests = snapshot.deleteManifests(table.io()).iterator();
      } else {
        deleteManifests = null;
      }
      if (emitScope == SnapshotFileScanner.EmitScope.ALL_ADDED_REMOVED) {
        removedDataFiles = snapshot.removedDataFiles(table.io()).iterator();
        removedDeleteFiles = snapshot.removedDeleteFiles(table.io()).iterator();
      } else {
        removedDataFiles = null;
        removedDeleteFiles = null;
      }
      // Manifests also list files carried over from earlier snapshots. Without withExisting,
      // only paths this snapshot added are emitted.
      if (!withExisting) {
        // Example: if the snapshot added paths a and b and its manifest also lists an older file
        // c, only a and b become partitions.
        currSnapAdded = new HashSet<>();
        snapshot.addedDataFiles(table.io())
                .forEach(df -> currSnapAdded.add(df.path()));
        snapshot.addedDeleteFiles(table.io())
                .forEach(df -> currSnapAdded.add(df.path()));
      }
      currPartList = Collections.emptyIterator();
    }
  }

  // Need to keep moving until exhausted all files coming from all snapshots
  private void moveForward() {
    moveForwardCommon(false);
  }

  /**
   * The delay comes from GlobalConfig and zero skips it; an interrupt just ends the sleep early
   * and the exception is dropped.
   */
  private void safeSleep(int ms) {
    if (ms == 0) {
      return;
    }
    // test only slow down
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // ignore sleep error.
    }
  }

  private void moveForwardCommon(boolean first) {
    // Apart from the constructor's priming call, advancing is only allowed while a partition is
    // pending.
    assert(first || this.hasNext());
    // test only slow down
    safeSleep(GlobalConfig.s_forTestIcebergFileSleepMs);
    // Each pass reads one whole source into nextParts. A pass that yields nothing, such as a
    // manifest whose files all fail the row filter or the added-path check, simply loops on to the
    // next source.
    while (!currPartList.hasNext()) {
      ArrayList<Extractor.Partition> nextParts = new ArrayList<>();
      if (dataManifests != null && dataManifests.hasNext()) {
        forEachFile(configure(ManifestFiles.read(dataManifests.next(), table.io(), table.specs())),
                f -> {
                           if (withExisting || currSnapAdded.contains(f.path())) {
                             nextParts.add(addedDataFile(f));
                           }
                });
      } else if (deleteManifests != null && deleteManifests.hasNext()) {
        forEachFile(configure(ManifestFiles.readDeleteManifest(deleteManifests.next(), table.io(), table.specs())),
                    f -> {
                           if (withExisting || currSnapAdded.contains(f.path())) {
                             nextParts.add(addedDeleteFile(f));
                           }
                });
      } else if (removedDataFiles != null && removedDataFiles.hasNext()) {
        // Removed files skip the added-path check; with a filter, relevantRemovedData drains the
        // whole removed iterator in one pass.
        relevantRemovedData(removedDataFiles).forEachRemaining(f -> nextParts.add(removedDataFile(f)));
      } else if (removedDeleteFiles != null && removedDeleteFiles.hasNext()) {
        relevantRemovedDeletes(removedDeleteFiles).forEachRemaining(f -> nextParts.add(removedDeleteFile(f)));
      } else {
        // Iteration ends only when the last snapshot's sources are drained; otherwise the next
        // snapshot is loaded and the loop continues with an empty nextParts.
        if (!snapshots.hasNext()) {
          currPart = null;
          return;
        }
        setSnapshotIterators();
      }
      currPartList = nextParts.iterator();
    }
    // This line is reached only when currPartList has an element, because the loop above exits on
    // nothing else.
    currPart = currPartList.next();
  }

  /**
   * Removed data files are checked against snapshotBefore's data manifests; removed delete files
   * are checked against its delete manifests in the method below.
   */
  private Iterator<DataFile> relevantRemovedData(Iterator<DataFile> removed) {
    return relevantListImpl(removed,
            () -> snapshotBefore.dataManifests(table.io()),
            manifest -> ManifestFiles.read(manifest, table.io(), table.specs()));
  }

  private Iterator<DeleteFile> relevantRemovedDeletes(Iterator<DeleteFile> removed) {
    return relevantListImpl(removed,
            () -> snapshotBefore.deleteManifests(table.io()),
            manifest -> ManifestFiles.readDeleteManifest(manifest, table.io(), table.specs()));
  }

  /**
   * With a filter and a previous snapshot, keeps only the removed files that also appear in
   * snapshotBefore's manifests read with the same row filter. Matching uses the file paths, as the
   * manifests give copies of the file objects. Output order follows snapshotBefore's manifests. In
   * every other case the input iterator is returned as is.
   */
  private <T extends ContentFile<T>> Iterator<T> relevantListImpl(Iterator<T> removed,
                                            Supplier<List<ManifestFile>> manifestsSupplier,
                                            java.util.function.Function<ManifestFile, ManifestReader<T>> readerSupplier) {
    // removed.hasNext is always true when called from moveForwardCommon; a null snapshotBefore
    // skips the check and returns the removed files unfiltered.
    if (filterFiles && snapshotBefore != null && removed.hasNext()) {
      HashSet<String> setAfter = new HashSet<>();
      // The keys are path strings, so different CharSequence types holding the same path compare
      // equal.
      removed.forEachRemaining(f -> setAfter.add(f.path().toString()));
      ArrayList<T> relevant = new ArrayList<>();
      // Every manifest of snapshotBefore is read with the row filter. Example: for removed paths x
      // and y where only x passes the filter in snapshotBefore, the result is just x.
      for (ManifestFile manifest : manifestsSupplier.get()) {
        forEachFile(configure(readerSupplier.apply(manifest)),
                f -> {
                            if (setAfter.contains(f.path().toString())) {
                              relevant.add(f);
                            }
                });
      }
      return relevant.iterator();
    }
    return removed;
  }

  private Extractor.Partition addedDataFile(DataFile f) {
    // Added data files span offsets 0 to 1 and carry no extra arguments.
    return new Extractor.Partition(f.path().toString(), 0L, 1L);
  }

  private Extractor.Partition addedDeleteFile(DeleteFile f) {
    // Delete files carry extra arguments that IcebergExtractor builds from the file and the
    // current table schema.
    return new Extractor.Partition(f.path().toString(), IcebergExtractor.genExtraForDeleteFile(f, table.schema()));
  }

  private Extractor.Partition removedDataFile(DataFile f) {
    String extra = "{\"delete\": \"file\"}";
    // Removed files use offsets 1, 2, 2 and an extra JSON object that marks a whole-file delete.
    return new Extractor.Partition(f.path().toString(), 1L, 2L, 2L, extra);
  }

  private Extractor.Partition removedDeleteFile(DeleteFile f) {
    String extra = "ERROR";
    // Position and equality deletes are marked as removed in the extra JSON; any other content
    // type keeps the "ERROR" text.
    if (f.content() == FileContent.POSITION_DELETES) {
      extra = "{\"delete\": \"positional\", \"removed\": true}";
    } else if (f.content() == FileContent.EQUALITY_DELETES) {
      extra = "{\"delete\": \"equality\", \"removed\": true}";
    }
    return new Extractor.Partition(f.path().toString(), 1L, 2L, 2L, extra);
  }

  /**
   * Runs cb on each entry and closes the iterator even if cb throws; an IOException from reading
   * or closing ends the extractor through exitOnError.
   */
  private static <T extends ContentFile<T>> void forEachFile(ManifestReader<T> reader, Consumer<T> cb) {
    try (org.apache.iceberg.io.CloseableIterator<T> it = reader.iterator()) {
      while (it.hasNext()) {
        cb.accept(it.next());
      }
    } catch (IOException e) {
      ExtractorDriver.exitOnError("Failed to read a manifest file. Exception: %s", e.getMessage());
    }
  }

  /**
   * A null or empty clause comes back unchanged; otherwise the clause is parsed as JSON, its
   * comparison leaves are rewritten, and it is serialized again. Jackson parse errors propagate to
   * configure.
   */
  private String validateAndCastWhereClause(String whereClauseJson, Schema schema) throws Exception {
    if (whereClauseJson == null || whereClauseJson.isEmpty()) {
      return whereClauseJson;
    }
    
    ObjectMapper mapper = new ObjectMapper();
    com.fasterxml.jackson.databind.JsonNode rootNode = mapper.readTree(whereClauseJson);

    com.fasterxml.jackson.databind.JsonNode modifiedNode = processExpressionNode(rootNode, schema, mapper);
    return mapper.writeValueAsString(modifiedNode);
  }

  private com.fasterxml.jackson.databind.JsonNode processExpressionNode(
    com.fasterxml.jackson.databind.JsonNode node, 
    Schema schema, 
    ObjectMapper mapper) throws Exception {
    
      if (!node.isObject()) {
        return node;
      }

      // Every object node must have a "type" key; a missing key throws at this point.
      String type = node.get("type").asText();
      // For and/or, both sides are rebuilt recursively, so nested comparisons are cast as well.
      if (type.equals("and") || type.equals("or")) {
        com.fasterxml.jackson.databind.node.ObjectNode newNode = mapper.createObjectNode();
        newNode.set("type", node.get("type"));
        newNode.set("left", processExpressionNode(node.get("left"), schema, mapper));
        newNode.set("right", processExpressionNode(node.get("right"), schema, mapper));
        return newNode;
      } else if (type.equals("eq") || type.equals("gt") || type.equals("lt") 
            || type.equals("gt-eq") || type.equals("lt-eq") || type.equals("not-eq")) {
      // Example: {"type":"eq","term":"a::b","value":"5"} on an int column a.b becomes
      // {"type":"eq","term":"a.b","value":5}. A term that names no column leaves field null, and
      // the cast on the next line throws.
      String columnName = node.get("term").asText().replace("::", ".");
      Types.NestedField field = schema.findField(columnName);
      
      Object castValue = castValueToColumnType(node.get("value"), field.type());
      
      com.fasterxml.jackson.databind.node.ObjectNode newNode = mapper.createObjectNode();
      newNode.set("type", node.get("type"));
      newNode.set("term", mapper.valueToTree(columnName));
      newNode.set("value", mapper.valueToTree(castValue));
      return newNode;
    }
    // Any other expression type, such as not or in, is returned unchanged and its children are not
    // visited.
    return node;
  }

  private Object castValueToColumnType(com.fasterxml.jackson.databind.JsonNode valueNode, Type columnType) throws Exception {
    // A JSON null stays null whatever the column type.
    if (valueNode.isNull()) {
      return null;
    }
    
    switch (columnType.typeId()) {
      case BOOLEAN:
        return valueNode.isBoolean() ? valueNode.asBoolean() : Boolean.parseBoolean(valueNode.asText());

        
      case INTEGER:
        // Nodes that are not int are parsed from their text, so "42" becomes 42, while 4.5 or a
        // value beyond the int range throws NumberFormatException.
        return valueNode.isInt() ? valueNode.asInt() : Integer.parseInt(valueNode.asText());

      case LONG:
        // Any numeric node is coerced with asLong, so 4.9 becomes 4 instead of failing.
        return valueNode.isNumber() ? valueNode.asLong() : Long.parseLong(valueNode.asText());

      case FLOAT:
        return valueNode.isNumber() ? valueNode.floatValue() : Float.parseFloat(valueNode.asText());

      case DOUBLE:
        return valueNode.isNumber() ? valueNode.asDouble() : Double.parseDouble(valueNode.asText());

      case DECIMAL:
        // Text goes through BigDecimal, which keeps the digits as written.
        return valueNode.isNumber() ? valueNode.decimalValue() : new java.math.BigDecimal(valueNode.asText());
        
      case TIMESTAMP:
        // For timestamps, ensure they're in ISO 8601 format, with a zone only where the column
        // has one: "Z" is added when the text gives none
        String text = valueNode.asText().replace(" ", "T");
        // For a column that adjusts to UTC, a space separator becomes T, and Z is added unless the
        // text already ends in Z or an offset such as +05:30 or -0800. A column without a zone
        // only gets the T, and non-text nodes fall back to asText with neither change.
        boolean addZone = ((Types.TimestampType) columnType).shouldAdjustToUTC() && !text.matches(".*(Z|[+-]\\d\\d:?\\d\\d)$");
        return valueNode.isTextual() ? text + (addZone ? "Z" : "") : valueNode.asText();
      default:
        // For other types (including STRING), keep as string
        return valueNode.asText();
    }
  }


  /**
   * The clause is recast on every manifest read. Any exception from the recast, such as a missing
   * key or an unknown column, ends the extractor with its message. Errors from
   * ExpressionParser.fromJson are outside the try and propagate.
   */
  private <T extends ContentFile<T>> ManifestReader<T> configure(ManifestReader<T> reader) {
    if (whereClause != null && !whereClause.isEmpty()) {
      String validatedWhereClause;
      try {
        validatedWhereClause = validateAndCastWhereClause(whereClause, table.schema());
      } catch (Exception e) {
        ExtractorDriver.exitOnError("Error when processing whereClause JSON: %s", e.getMessage());
        // This is the path taken after exitOnError, and it returns the reader without a row
        // filter.
        return reader; 
      }
      org.apache.iceberg.expressions.Expression expr = 
        org.apache.iceberg.expressions.ExpressionParser.fromJson(validatedWhereClause, table.schema());
      // filterRows makes the manifest read skip entries whose partition and column stats cannot
      // match the expression.
      return reader.filterRows(expr);
    } else {
      return reader;
    }
  }

  @Override
  public boolean hasNext() {
    return currPart != null;
  }

  @Override
  public Extractor.Partition next() {
    assert(this.hasNext());
    // The iterator advances before returning, so currPart already holds the following partition,
    // or null at the end.
    final Extractor.Partition result = currPart;
    moveForward();
    logger.debug("PARTITION return {}:{}:{}:{}:{}", result.name, result.lowestAvailableOffset, result.highestAvailableOffset, result.futureAvailableOffset, result.extraArgs);
    return result;
  }
  
  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove is unsupported");
  }
}
