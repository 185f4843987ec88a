/*
 * Checked exception that carries only the message its thrower passes.
 */
package com.dalderel.app.exception;

public class SnapchatApiException extends Exception {

    public SnapchatApiException(String message) {
        super(message);
    }
}
