package com.brarorex.app;

/**
 * A callback with one argument and a result.
 */
public interface Invokable {
    Object invoke(Object param);
}
