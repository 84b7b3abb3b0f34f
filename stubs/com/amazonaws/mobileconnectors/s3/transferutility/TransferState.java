// Stand-in for the S3 transfer states the app checks.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * The SDK's enum also has states such as WAITING, PAUSED and CANCELED, which this stub lacks.
 */
public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
