package com.torrotro.deployit;

import java.io.File;

/**
 * The server's properties file, conf/xl-release-server.conf.
 */
public class ServerConfigFile {

    private final File file;

    public ServerConfigFile(File file) {
        this.file = file;
    }

    public ServerConfiguration loadConfig(boolean validate, boolean decryptPasswords) {
        throw new UnsupportedOperationException("issue [migrator]");
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
