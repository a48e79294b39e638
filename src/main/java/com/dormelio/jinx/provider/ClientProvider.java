/*
 * Supplies a Client and reports availability; Guice binds ClientProviderImpl by default.
 */
package com.dormelio.jinx.provider;

import com.dormelio.jinx.Client;
import com.google.inject.ImplementedBy;

@ImplementedBy(ClientProviderImpl.class)
public interface ClientProvider
{
    public Client get();
    public boolean isAvailable();
}
