// Stand-in for the S3 client. Objects are files: <root>/<bucket>/<key>, where root is the system
// property s3.stub.root or else the environment variable S3_STUB_ROOT.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AmazonS3Client {

    /**
     * The credentials provider is ignored, while the SDK's client uses it to sign its requests.
     */
    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
    }

    /** The object's file, or null when no root is set. Used by the stand-in TransferUtility. */
    public static File objectFile(String bucket, String key) {
        String root = System.getProperty("s3.stub.root", System.getenv("S3_STUB_ROOT"));
        return root == null || root.isEmpty() ? null : new File(root, bucket + "/" + key);
    }

    /** The object's local file URL (under "/" when no root is set, so it points nowhere). */
    public URL generatePresignedUrl(GeneratePresignedUrlRequest request) {
        File file = objectFile(request.bucket, request.key);
        if (file == null) {
            file = new File("/", request.bucket + "/" + request.key);
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
