package com.brarorex.app;

/**
 * A fragment that may consume the Back key before its activity does.
 */
public interface BackListener {
    boolean onBackPressed();
}
