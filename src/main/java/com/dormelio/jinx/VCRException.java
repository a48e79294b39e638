package com.dormelio.jinx;

/**
 * Signals a VCR file whose content cannot be used, such as a file that is
 * not a recording.
 */
public class VCRException extends Exception {
    /** Create the exception.
     *  @param msg the description of the problem
     */
    public VCRException(String msg) {
        super(msg);
    }
}
