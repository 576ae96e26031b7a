/*
 * Direction of a transfer; each DriveTransfer keeps one in kind.
 */
package com.pelririo.nelkanoandroid;

enum DriveTransferKind {
        UPLOAD,
        DOWNLOAD
    }
