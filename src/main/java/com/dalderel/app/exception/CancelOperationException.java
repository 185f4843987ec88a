/*
 * Carries a fixed "cancelled" message and, as an IOException, travels through I/O error paths.
 */
package com.dalderel.app.exception;

import java.io.IOException;

/**
 * Thrown where the user cancelled a transfer or an export.
 */
public class CancelOperationException extends IOException {

    public CancelOperationException() {
        super("cancelled");
    }
}
