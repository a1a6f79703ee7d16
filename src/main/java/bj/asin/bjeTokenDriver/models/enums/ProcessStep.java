/*
 * Signing-process stages in running order from PENDING to DONE, followed by three separate error
 * stages.
 */
package bj.asin.bjeTokenDriver.models.enums;

public enum ProcessStep {
    PENDING,
    START,
    FILE_DOWNLOAD_START,
    FILE_DOWNLOAD_END,
    SIGN_START,
    SIGN_END,
    FILE_UPLOAD_START,
    FILE_UPLOAD_END,
    DONE,

    DOWNLOAD_ERROR,
    UPLOAD_ERROR,
    SIGN_ERROR
}
