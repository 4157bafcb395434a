/*
 * Command-line entry point that sends log output to stderr and parses the arguments. It then
 * builds a PartitionInfo whose connection string is the target argument, and whose config and
 * credentials are read from standard input. Finally it passes that to an HDFSEgressor together
 * with the validate flag.
 */
package com.alnetro.egressor.impl;

import com.alnetro.config.PartitionInfo;
import com.alnetro.egressor.exposed.Egressor;
import com.alnetro.egressor.hdfs.HDFSEgressor;
import com.alnetro.utils.StdHelper;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class EgressorDriver {

    /**
     * Setup logging because Hadoop does logging :) The extractor driver logs the same way.
     */
    public static void logToStderr() {
        ConsoleAppender appender = new ConsoleAppender();
        appender.setTarget("System.err");
        appender.setThreshold(Level.INFO);
        appender.setLayout(new PatternLayout("%p [%t] %c %x: %m%n"));
        appender.activateOptions();
        Logger.getRootLogger().addAppender(appender);
    }

    public static void main(String[] args) throws Exception {
        logToStderr();

        // Parse and validate command-line args
        CommandLineArgs cla = new CommandLineArgs(args);

        // Read config
        Egressor egressor = new HDFSEgressor();
        PartitionInfo epi = new PartitionInfo();
        epi.setConnectionString(cla.getTarget());
        // Order matters: config is read before credentials, and the egressor later reads System.in
        // for the file data.
        epi.setConfig(StdHelper.readString());
        epi.setCredentials(StdHelper.readString());

        egressor.selectIntoFile(epi, cla.getValidateBackup());
    }
}
