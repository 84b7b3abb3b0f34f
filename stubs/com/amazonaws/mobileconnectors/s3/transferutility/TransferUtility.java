// Stand-in for the S3 transfer utility: a download copies <root>/<bucket>/<key> (see AmazonS3Client)
// to the file on a background thread; TransferObserver reports it.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * The client and the context are ignored here, while the SDK's TransferUtility uses them to
     * run transfers against S3.
     */
    public TransferUtility(AmazonS3Client s3, Context context) {
    }

    public TransferObserver download(final String bucket, final String key, final File file) {
        final TransferObserver observer = new TransferObserver(nextId.getAndIncrement());
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy(observer, bucket, key, file);
            }
        }).start();
        return observer;
    }

    private static void copy(TransferObserver observer, String bucket, String key, File file) {
        File source = AmazonS3Client.objectFile(bucket, key);
        if (source == null || !source.isFile()) {
            observer.fail(new FileNotFoundException(source == null
                    ? "s3.stub.root is not set" : "no object " + bucket + "/" + key));
            return;
        }
        observer.state(TransferState.IN_PROGRESS);
        long total = source.length();
        long done = 0;
        observer.progress(done, total);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                observer.progress(done, total);
            }
        } catch (IOException e) {
            file.delete();
            observer.fail(e);
            return;
        }
        observer.state(TransferState.COMPLETED);
    }
}
