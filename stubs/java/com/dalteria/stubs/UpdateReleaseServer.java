package com.dalteria.stubs;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the app's release downloads on github.com
 * (https://github.com/sample-dev/repository/releases/download/MyReader/Version.json,
 * PreferenceHost.json and the APK they name): serves the files of a release folder of test data
 * over HTTPS at github.com's mapped address (127.0.0.4:443, src/test/resources/hosts).
 */
public class UpdateReleaseServer extends StandInServer {
    public static final String RELEASE_PATH = "/sample-dev/repository/releases/download/MyReader/";

    public UpdateReleaseServer(File releaseDir) throws IOException {
        super("127.0.0.4", 443, true);
        serveDir(RELEASE_PATH, releaseDir);
    }
}
