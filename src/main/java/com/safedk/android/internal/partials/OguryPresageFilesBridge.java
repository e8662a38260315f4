/*
 * Both methods log the call, construct the stream, then pass it with the "com.ogury" tag and its
 * path to CreativeInfoManager.a; no state is kept between calls.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Opens file streams for the Ogury SDK and hands them to CreativeInfoManager.
 */
public class OguryPresageFilesBridge {
    public static FileInputStream fileInputStreamCtor(String path) throws FileNotFoundException {
        Logger.d("OguryPresageFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/OguryPresageFilesBridge;->fileInputStreamCtor(Ljava/lang/String;)Ljava/io/FileInputStream;");
        Logger.d("SafeDKFiles", "fileInputStreamCtor started, path = " + path);
        // If opening fails, the FileNotFoundException propagates and CreativeInfoManager.a is
        // never called.
        FileInputStream fis = new FileInputStream(path);
        CreativeInfoManager.a("com.ogury", fis, path);
        return fis;
    }

    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("OguryPresageFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/OguryPresageFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        try {
            // The null check and surrounding catch keep a logging failure from stopping the stream
            // from opening.
            Logger.d("SafeDKFiles", "fileOutputStreamCtor started, file = "+(file != null ? file.getPath() : "NA"));
        } catch (Throwable thr) {
            Logger.d("SafeDKFiles", "fileOutputStreamCtor Exception : "+thr.getMessage());
        }

        FileOutputStream fos = new FileOutputStream(file);

        // The caller gets whatever CreativeInfoManager.a returns; here the path comes before the
        // stream, the reverse of the input-stream call.
        return CreativeInfoManager.a("com.ogury", file.getPath(), fos);
    }
}
