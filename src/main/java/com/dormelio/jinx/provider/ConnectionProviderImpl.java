/*
 * Holds one Connection set through initConnection; get() throws until it is set, and isAvailable()
 * reports whether it is.
 */
package com.dormelio.jinx.provider;

import com.dormelio.jinx.Connection;

public class ConnectionProviderImpl implements ConnectionProvider
{
    private volatile Connection conn = null;

    public void initConnection( Connection c )
    {
        // Passing null returns the provider to its uninitialized state.
        this.conn = c;
    }

    @Override
    public Connection get()
    {
        if ( conn == null )
        {
            throw new UninitializedException( "Connection has not been initialized" );
        }
        return conn;
    }

    @Override
    public boolean isAvailable()
    {
        return conn != null;
    }
}
