/*
 * Gates one shared ConnectionProvider behind a flag: get() fails until
 * setAllowConnectionToBeRetrieved(true) is called, then casts the provider's Connection to Client.
 */
package com.dormelio.jinx.provider;

import com.dormelio.jinx.Client;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ClientProviderImpl implements ClientProvider
{
    private volatile ConnectionProvider cp = null;
    private volatile boolean allowConnectionToBeRetrieved = false;

    @Inject
    public ClientProviderImpl( ConnectionProvider cp )
    {
        this.cp = cp;
    }

    public void setAllowConnectionToBeRetrieved( boolean flag )
    {
        this.allowConnectionToBeRetrieved = flag;
    }

    @Override
    public Client get()
    {
        if ( !allowConnectionToBeRetrieved )
        {
            throw new IllegalStateException(
                "Alex says: you are not allowed to retrieve this connection until attach() - fix your code!" );
        }
        // A connection that is not a Client makes this cast throw ClassCastException.
        return (Client)cp.get();
    }

    @Override
    public boolean isAvailable()
    {
        // Returns false while the gate is closed without calling cp; otherwise it defers to the
        // provider.
        return allowConnectionToBeRetrieved && cp != null && cp.isAvailable();
    }
}
