// Stand-in replacement for the maker's network library (com.dormelio.net), written from its callers.
package com.dormelio.net;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/** Describes the security of an endpoint from the SSL session of its socket. */
public final class EndpointSecurity {
    private EndpointSecurity() {
    }

    /**
     * @param ep the endpoint
     * @return the negotiated cipher suite, or null for a plain socket or no agreed cipher
     */
    public static String getCipher(Endpoint ep) {
        if (!(ep.getSocket() instanceof SSLSocket)) {
            return null;
        }
        SSLSession s = ((SSLSocket) ep.getSocket()).getSession();
        String suite = s.getCipherSuite();
        return (suite == null || suite.endsWith("_NULL_NULL")) ? null : suite;
    }
}
