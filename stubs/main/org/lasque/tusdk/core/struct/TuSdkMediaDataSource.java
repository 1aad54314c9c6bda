/*
 * Stand-in for the TuSdk video-effects SDK: a media file to edit.
 */
package org.lasque.tusdk.core.struct;

import java.io.File;

public class TuSdkMediaDataSource {

    private final String path;

    public TuSdkMediaDataSource(String path) {
        this.path = path;
    }

    public boolean isValid() {
        return path != null && new File(path).isFile();
    }
}
