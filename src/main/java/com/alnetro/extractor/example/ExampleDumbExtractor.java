/*
 * Stands in for a real source. The listing is always the 100 names file_0 to file_99. Extracting
 * any name returns the same 100 lines of text once the part after the first underscore parses as
 * an integer.
 */
package com.alnetro.extractor.example;

import com.alnetro.config.PartitionInfo;
import com.alnetro.extractor.exposed.Extractor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ExampleDumbExtractor implements Extractor {

    public ExampleDumbExtractor() {
    }


    public Iterable<String> makeListFilesIterator(PartitionInfo ebpi) {
        Vector<String> result = new Vector<String>();
        for (int i = 0; i < 100; i++) {
            result.add("file_"+i);
        }
        return result;
    }


    public InputStream extractFile(PartitionInfo ebpi) {
        String fileName = ebpi.getFileName();
        // fails on file names without a numeric suffix
        Integer.parseInt(fileName.split("_")[1]);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            builder.append(i + "\tJoYo\n");
        }

        // Each line is the row index, a tab and a fixed word, e.g. "0\tJoYo\n". The platform
        // default charset encodes it.
        return new ByteArrayInputStream(builder.toString().getBytes());
    }
}
