/*
 * Supplies a Connection and reports whether one is ready.
 */
package com.dormelio.jinx.provider;

import com.dormelio.jinx.Connection;

public interface ConnectionProvider
{
    public Connection get();
    public boolean isAvailable();
}
