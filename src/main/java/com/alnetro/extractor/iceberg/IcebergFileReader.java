/*
 * Streams the rows of one Iceberg data file, given as a serialized FileScanTask, back to the
 * caller as a newly written Parquet file. read parses the task and the pipeline's schema and
 * column paths, then starts a writer thread. That thread opens the file, drops deleted rows and
 * rows that fail the residual, and writes the projected rows with a Parquet data writer whose
 * buffered output is copied into a pipe after every record. The caller reads the returned stream,
 * and closing it also waits for the thread to finish. Any failure inside the thread ends the
 * extractor through ExtractorDriver.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alnetro.extractor.impl.ExtractorDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.ScanTaskParser;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SchemaParser;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.data.DeleteFilter;
import org.apache.iceberg.data.GenericDeleteFilter;
import org.apache.iceberg.data.IdentityPartitionConverters;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.expressions.Evaluator;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.mapping.NameMapping;
import org.apache.iceberg.mapping.NameMappingParser;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.parquet.ParquetSchemaUtil;
import org.apache.iceberg.util.PartitionUtil;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.schema.MessageType;

public class IcebergFileReader {
  // Parquet output uses 8 MB row groups and 1 MB pages.
  private static final String ROW_GROUP_SIZE_BYTES_STR = Integer.toString(8 * 1024 * 1024);
  private static final String PAGE_SIZE_BYTES_STR = Integer.toString(1024 * 1024); 

  /**
   * Only keys starting with "s3." or "client." reach the FileIO; example: {"s3.endpoint": e,
   * "warehouse": w} initializes it with s3.endpoint alone.
   */
  public static S3FileIO createS3FileIO(Map<String,String> extraProperties) {
    S3FileIO s3FileIO = new S3FileIO();
    Map<String,String> ioProperties = new HashMap<String,String>();
    assert(extraProperties != null);
    for (Map.Entry<String, String> entry : extraProperties.entrySet()) {
      if (entry.getKey().startsWith("s3.") || entry.getKey().startsWith("client.")) {
        ioProperties.put(entry.getKey(), entry.getValue());
      }
    }
    s3FileIO.initialize(ioProperties);
    return s3FileIO;
  }

  private static CloseableIterable<Record> applyResidual(CloseableIterable<Record> records,
                                                           Schema recordSchema,
                                                           Expression residual) {
    // With assertions on, only a null or alwaysTrue residual gets through; the filter branch
    // evaluates any other residual in memory, with the wrapper converting values to Iceberg's
    // internal forms first.
    assert(residual == null || residual == Expressions.alwaysTrue());
    if (residual != null && residual != Expressions.alwaysTrue()) {
      InternalRecordWrapper wrapper = new InternalRecordWrapper(recordSchema.asStruct());
      Evaluator filter = new Evaluator(recordSchema.asStruct(), residual, false);
      return CloseableIterable.filter(records, record -> filter.eval(wrapper.wrap(record)));
    } else {
      return records;
    }
  }

  private static CloseableIterable<Record> openFile(FileIO io, FileScanTask task,
                                                    Schema fileProjection, NameMapping nameMapping) {
    // Only Parquet data files are read; any other format ends the extractor.
    if (task.file().format() != FileFormat.PARQUET) {
        ExtractorDriver.exitOnError("Unsupported Iceberg data type %s, use PARQUET", task.file().format());
    }
    InputFile input = io.newInputFile(task.file().path().toString());
    // Identity partition values are passed as constants, so columns held only in the partition
    // tuple still get values.
    Map<Integer, ?> partition = PartitionUtil.constantsMap(task, IdentityPartitionConverters::convertConstant);

    // Columns are matched case-insensitively, and through the name mapping when one is given; the
    // residual also lets the reader skip row groups. Because of reuseContainers, a record may be
    // overwritten by the next one, so each record has to be written before the iterator advances.
    Parquet.ReadBuilder parquet = Parquet.read(input)
        .project(fileProjection)
        .createReaderFunc(
            fileSchema -> GenericParquetReaders.buildReader(fileProjection, fileSchema, partition))
        .split(task.start(), task.length())
        .reuseContainers()
        .withNameMapping(nameMapping)
        .caseSensitive(false)
        .filter(task.residual());

    return parquet.build();
  }

  /**
   * Piped stream whose close also joins the thread writing into it, so the caller's close returns
   * only after that thread has ended.
   */
  private static class JoinablePipedInputStream extends PipedInputStream {
    /**
     * Must be set before close is called; read assigns it before starting the thread.
     */
    public Thread writingThread;

    public JoinablePipedInputStream(int size) {
      super(size);
    }

    @Override
    public void close() throws IOException {
      super.close();
      try {
        writingThread.join();
      } catch (Exception e) {
        ExtractorDriver.exitOnException("closing write thread", e);
      }
    }
  }

  /**
   * Joins each inner array of path parts with dots; example: [["a","b"],["c"]] gives ["a.b", "c"].
   */
  private static java.util.List<String> parsePaths(JsonArray jsonPaths) {
    java.util.List<String> pathsList = new ArrayList<>();

    for (JsonElement path : jsonPaths) {
      StringBuilder joinedPath = new StringBuilder();
      boolean first = true;
      for (JsonElement subPath : path.getAsJsonArray()) {
        if (!first) {
          joinedPath.append('.');
        }
        first = false;
        joinedPath.append(subPath.getAsString());
      }
      pathsList.add(joinedPath.toString());
    }

    return pathsList;
  }

  public static InputStream read(String pipelineJsonStr, String extraArgsStr, FileIO fileIO) throws IOException {
    JsonObject pipelineJson = JsonParser.parseString(pipelineJsonStr).getAsJsonObject();
    JsonObject extraArgs = JsonParser.parseString(extraArgsStr).getAsJsonObject();

    // Parse fileScanTask
    String taskString = extraArgs.get("task").getAsString();
    // The "task" value is the JSON string placed there by IcebergFileScanTaskToPartitionIterable.
    FileScanTask task = ScanTaskParser.fromJson(taskString, true);

    // Get schema metadata
    JsonObject schemaJson = pipelineJson.get("schema_metadata").getAsJsonObject();
    NameMapping nameMapping;
    if (!schemaJson.has("name_mapping")) {
      nameMapping = null;
    } else {
      // A name mapping lets files written without field ids be read by column name.
      nameMapping = NameMappingParser.fromJson(schemaJson.get("name_mapping").getAsString());
    }

    // Get schema and paths
    Schema originalSchema = SchemaParser.fromJson(schemaJson.get("schema").getAsString());
    java.util.List<String> pathsList = parsePaths(pipelineJson.get("json_paths").getAsJsonArray());

    Schema projectedSchema = originalSchema.select(pathsList);
    // If none of the paths selects a column, every column is read.
    if (projectedSchema.columns().isEmpty()) {
      projectedSchema = originalSchema;
    }
    final Schema projection = projectedSchema;

    // The pipe holds 8192 bytes, and the writer thread blocks whenever the reader falls that far
    // behind.
    JoinablePipedInputStream pipeInputStream = new JoinablePipedInputStream(8192);
    PipedOutputStream pipeOutput = new PipedOutputStream(pipeInputStream);

    Thread dataWriterThread = new Thread(() -> {
      try (FileIO theFileIO = fileIO) {
        // The delete filter may need more columns than the projection, such as equality delete
        // keys and row positions, so the file is read with requiredSchema.
        DeleteFilter<Record> deletes = new GenericDeleteFilter(theFileIO, task, task.schema(), projection);
        Schema readSchema = deletes.requiredSchema();

        // Resources close in reverse order, so the residual filter closes first and the opened
        // file closes last.
        try (CloseableIterable<Record> unfilteredRecords = openFile(theFileIO, task, readSchema, nameMapping);
          CloseableIterable<Record> filteredRecords = deletes.filter(unfilteredRecords);
          CloseableIterable<Record> records = applyResidual(filteredRecords, readSchema, task.residual())) {
          
          boolean isEmpty = true;
          StreamingOutputFile pipedFile = new StreamingOutputFile();
          // Only the projection is written; the writer targets pipedFile, and flush moves its
          // bytes into the pipe.
          try (DataWriter<Record> dataWriter = Parquet.writeData(pipedFile)
                .schema(projection)
                .createWriterFunc(GenericParquetWriter::buildWriter)
                .withSpec(task.spec())
                .withPartition(task.partition())
                .overwrite(false)
                .set("write.parquet.row-group-size-bytes", ROW_GROUP_SIZE_BYTES_STR)
                .set("write.parquet.page-size-bytes", PAGE_SIZE_BYTES_STR)
                .build()) {
            for (Record record : records) {
              dataWriter.write(record);
              // Moves whatever the writer has produced so far into the pipe and empties the
              // buffer.
              flush(pipedFile, pipeOutput);
              isEmpty = false;
            }
          }

          // This runs after the writer has closed, so the footer and any remaining bytes reach the
          // pipe.
          flush(pipedFile, pipeOutput);

          // If no records were written, emit an empty Parquet file with the projected schema.
          if (isEmpty) {
            // Written directly with ParquetFileWriter: start followed by end with no row groups
            // produces a header and a footer holding only the schema.
            MessageType parquetSchema = ParquetSchemaUtil.convert(projection, "table");
            ParquetFileWriter writer = new ParquetFileWriter(
              IcebergParquetIO.file(pipedFile),
              parquetSchema,
              ParquetFileWriter.Mode.CREATE,
              ParquetWriter.DEFAULT_BLOCK_SIZE,
              ParquetWriter.MAX_PADDING_SIZE_DEFAULT,
              ParquetProperties.DEFAULT_COLUMN_INDEX_TRUNCATE_LENGTH,
              Integer.MAX_VALUE,
              true);
            writer.start();
            writer.end(Collections.emptyMap());

            flush(pipedFile, pipeOutput);
          }
        }
      } catch (OutOfMemoryError e) {
        String format = "Hit Out of memory error when processing FileScanTask: %s. Increase 'pipelines_iceberg_data_workers_heap_size' global or reduce parquet row group size to avoid this.";
        ExtractorDriver.exitOnError(format, e.getMessage());
      } catch (Throwable t) {
        ExtractorDriver.exitOnException("processing FileScanTask", t);
      }

      try {
        // Closing the output end lets the reader see end of stream.
        pipeOutput.close();
      } catch (IOException e) {
        ExtractorDriver.exitOnException("closing PipedOutputStream", e);
      }
    });

    // The thread is set before start, so a close on the returned stream can always join it.
    pipeInputStream.writingThread = dataWriterThread;
    dataWriterThread.start();

    return pipeInputStream;
  }

  /**
   * Copies the buffered bytes into the stream, flushes it and resets the buffer; nothing happens
   * when the buffer is empty.
   */
  public static void flush(StreamingOutputFile file, OutputStream ostream) throws Exception {
    if (file.hasContents()) {
      ostream.write(file.toByteArray());
      ostream.flush();
      file.reset();
    }
  }
}
