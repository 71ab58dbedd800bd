/*
 * Stands in for the ESC/POS printer library, which no registry here serves: only what the app calls.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
