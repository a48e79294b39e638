package com.dormelio.jinx;

/**
 * Signals an attempt to give an existing VCR file annotation another value.
 */
public class DuplicateAnnotationException extends VCRException {
    /** Create the exception.
     *  @param name the name of the annotation that already exists
     */
    public DuplicateAnnotationException(String name) {
        super("Duplicate annotation: " + name);
    }
}
