/*
 * Checks that ClientProvider refuses to give out the client until retrieval is allowed, and then
 * that it also needs a connection. The injected interface and the implementation class resolve to
 * one shared instance, so allowing retrieval on one changes the other.
 */
package com.dormelio.jinx.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.jinx.AttachableClient;
import com.dormelio.jinx.Client;
import com.google.inject.Guice;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;

class ClientProviderTest {
	@Test
	void injectedProviderRefusesUntilAllowedThenGivesTheClient() {
		ConnectionProviderImpl conns = new ConnectionProviderImpl();
		Injector inj = Guice.createInjector(b -> b.bind(ConnectionProvider.class).toInstance(conns));
		ClientProvider clients = inj.getInstance(ClientProvider.class);
		assertSame(clients, inj.getInstance(ClientProviderImpl.class));

		Client client = new AttachableClient();
		conns.initConnection(client);
		assertFalse(clients.isAvailable());
		// Even with a connection present, get fails while retrieval has not been allowed.
		assertThrows(IllegalStateException.class, clients::get);

		inj.getInstance(ClientProviderImpl.class).setAllowConnectionToBeRetrieved(true);
		assertTrue(clients.isAvailable());
		assertSame(client, clients.get());
	}

	@Test
	void allowedButWithoutConnectionIsUnavailable() {
		ConnectionProviderImpl conns = new ConnectionProviderImpl();
		ClientProviderImpl clients = new ClientProviderImpl(conns);
		clients.setAllowConnectionToBeRetrieved(true);
		assertFalse(clients.isAvailable());
		// Once retrieval is allowed, a missing connection makes get fail with a different
		// exception.
		assertThrows(UninitializedException.class, clients::get);
	}
}
