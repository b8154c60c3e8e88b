package com.melvarex.mozzo;

/**
 * Thrown when the storage has not enough room for a file.
 */
public class MozzoNotEnoughSpaceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MozzoNotEnoughSpaceException(String fileName, long size) {
        super("Not enough space to store " + fileName + " (" + size + " bytes)");
    }
}
