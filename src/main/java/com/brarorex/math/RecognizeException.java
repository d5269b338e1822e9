package com.brarorex.math;

/**
 * A recognition failure whose message is shown to the user.
 */
public class RecognizeException extends Exception {
    public RecognizeException(String message) {
        super(message);
    }
}
