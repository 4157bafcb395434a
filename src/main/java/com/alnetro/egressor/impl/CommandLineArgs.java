/*
 * Parses the egressor's command line into a required target URI and a backup-validation flag, and
 * rejects anything else by throwing IllegalArgumentException.
 */
package com.alnetro.egressor.impl;

/**
 * Usage: EgressorDriver --target URI [--validate-backup]
 */
public class CommandLineArgs {
    private String target = null;
    private boolean validateBackup = false;

    public CommandLineArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // A --target with no value after it fails this test and falls through to the
            // unknown-argument error. When --target is repeated, the last value is kept.
            if (args[i].equals("--target") && i + 1 < args.length) {
                target = args[++i];
            } else if (args[i].equals("--validate-backup")) {
                validateBackup = true;
            } else {
                throw new IllegalArgumentException("unknown argument " + args[i] + "; usage: --target URI [--validate-backup]");
            }
        }
        if (target == null || target.isEmpty()) {
            throw new IllegalArgumentException("missing --target URI");
        }
    }

    public String getTarget() {
        return target;
    }

    public boolean getValidateBackup() {
        return validateBackup;
    }
}
