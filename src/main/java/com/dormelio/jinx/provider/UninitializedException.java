/*
 * Unchecked exception signalling use of a provider before initialization.
 */
package com.dormelio.jinx.provider;

public class UninitializedException extends RuntimeException
{
    public UninitializedException( String msg )
    {
        super( msg );
    }
}
