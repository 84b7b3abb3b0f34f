// Stand-in for the S3 presigned-URL request: a bucket and a key.
package com.amazonaws.services.s3.model;

public class GeneratePresignedUrlRequest {

    public final String bucket;
    public final String key;

    public GeneratePresignedUrlRequest(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }
}
