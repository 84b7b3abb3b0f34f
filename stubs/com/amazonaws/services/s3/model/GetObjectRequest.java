// Stand-in for the S3 get-object request; callers build it and drop it, so it keeps nothing.
package com.amazonaws.services.s3.model;

public class GetObjectRequest {

    public GetObjectRequest(String bucket, String key) {
    }

    public void setRange(long start, long end) {
    }
}
