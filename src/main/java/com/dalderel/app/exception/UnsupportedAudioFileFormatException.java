/*
 * Checked exception that carries only the message its thrower gives.
 */
package com.dalderel.app.exception;

public class UnsupportedAudioFileFormatException extends Exception {

    public UnsupportedAudioFileFormatException(String message) {
        super(message);
    }
}
