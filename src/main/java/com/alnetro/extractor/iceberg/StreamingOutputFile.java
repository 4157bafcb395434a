/*
 * Lets a file writer write into one shared in-memory buffer that the caller drains piece by piece
 * with toByteArray and reset between writes.
 */
package com.alnetro.extractor.iceberg;

import java.io.ByteArrayOutputStream;

import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.OutputFile;
import org.apache.iceberg.io.PositionOutputStream;

/**
 * An in-memory Iceberg OutputFile whose bytes are taken out as they are written: toByteArray
 * gives what was written since the last reset. Positions keep counting across resets, so a
 * writer sees one whole file.
 */
public class StreamingOutputFile implements OutputFile {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public boolean hasContents() {
        // True once bytes have arrived since the last reset.
        return buffer.size() > 0;
    }

    public byte[] toByteArray() {
        // Returns a copy; the buffer keeps its bytes until reset.
        return buffer.toByteArray();
    }

    public void reset() {
        buffer.reset();
    }

    @Override
    public PositionOutputStream create() {
        return new PositionOutputStream() {
            // Each created stream counts from 0 on its own, so reset never moves the position. All
            // streams write to the same buffer.
            private long pos = 0;

            @Override
            public long getPos() {
                return pos;
            }

            @Override
            public void write(int b) {
                buffer.write(b);
                pos++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buffer.write(b, off, len);
                pos += len;
            }
        };
    }

    @Override
    public PositionOutputStream createOrOverwrite() {
        return create();
    }

    @Override
    public String location() {
        // A fixed name: nothing is stored at this location.
        return "stream.parquet";
    }

    @Override
    public InputFile toInputFile() {
        throw new UnsupportedOperationException("a streamed file cannot be read back");
    }
}
