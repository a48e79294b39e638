// Stand-in replacement for the maker's network library (com.dormelio.net), written from its callers.
package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/** A connected socket, plain or SSL, as one end of a transceiver's connection. */
public class Endpoint {
    private final Socket socket;

    /** @param socket a connected socket */
    public Endpoint(Socket socket) {
        this.socket = socket;
    }

    /** @return the socket */
    public Socket getSocket() {
        return socket;
    }

    /** @return true: a socket carries both directions at once */
    public boolean isFullDuplex() {
        return true;
    }

    public void setSoLinger(boolean on, int seconds) throws SocketException {
        socket.setSoLinger(on, seconds);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public void setSoTimeout(int millis) throws SocketException {
        socket.setSoTimeout(millis);
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /** @return the address of the peer, or null when not connected */
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    /** @return true when the connection is enciphered */
    public boolean isSecure() {
        return getCipher() != null;
    }

    /** @return the cipher suite in use, or null when the connection is not enciphered */
    public String getCipher() {
        return EndpointSecurity.getCipher(this);
    }

    /** Close the socket, ignoring any failure. */
    public void closeForce() {
        try {
            socket.close();
        } catch (IOException x) {
            // closing anyway
        }
    }
}
