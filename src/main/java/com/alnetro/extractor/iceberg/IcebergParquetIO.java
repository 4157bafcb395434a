/*
 * Adapts an Iceberg OutputFile to Parquet's OutputFile so that a Parquet writer can write into an
 * Iceberg output target.
 */
package com.alnetro.extractor.iceberg;

import java.io.IOException;

import org.apache.iceberg.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * Parquet's view of an Iceberg OutputFile.
 */
class IcebergParquetIO {
    static org.apache.parquet.io.OutputFile file(OutputFile file) {
        return new org.apache.parquet.io.OutputFile() {
            @Override
            public PositionOutputStream create(long blockSizeHint) {
                return stream(file.create());
            }

            @Override
            public PositionOutputStream createOrOverwrite(long blockSizeHint) {
                return stream(file.createOrOverwrite());
            }

            @Override
            public boolean supportsBlockSize() {
                // With block sizing unsupported, Parquet does not pad row groups to block
                // boundaries, so the 0 default block size never shapes the layout.
                return false;
            }

            @Override
            public long defaultBlockSize() {
                return 0;
            }
        };
    }

    /**
     * Forwards every call unchanged; closing the wrapper closes the Iceberg stream.
     */
    private static PositionOutputStream stream(org.apache.iceberg.io.PositionOutputStream out) {
        return new PositionOutputStream() {
            @Override
            public long getPos() throws IOException {
                // Parquet records column chunk and footer offsets from this position, so it must
                // count every byte written through the wrapper.
                return out.getPos();
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        };
    }
}
