/*
 * Wraps the SSL factory of an HTTPS connection so each socket from any overload is limited to
 * TLSv1.2 before it is returned, while cipher suite queries go to the wrapped factory unchanged.
 */
package veldenia.ambi.gateway.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import veldenia.ambi.util.CasaLog;

/**
 * Delegating factory that sets the enabled protocols on every socket it creates.
 */
class TlsSocketFactory extends SSLSocketFactory {
    final SSLSocketFactory delegate;
    final SocketProbeTask owner;

    TlsSocketFactory(SocketProbeTask owner, SSLSocketFactory delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    private SSLSocket enableTls(SSLSocket ssl) {
        // Replaces the socket's whole protocol list with TLSv1.2 alone; the list is read back so
        // the log shows what the socket actually accepted.
        ssl.setEnabledProtocols(new String[]{"TLSv1.2"});
        String[] protocols = ssl.getEnabledProtocols();
        for (String protocol : protocols) {
            CasaLog.info("enabled " + protocol);
        }
        return ssl;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Each overload casts the delegate's socket to SSLSocket, so a delegate returning a plain
        // socket throws ClassCastException. This unconnected socket is the one SocketProbeTask
        // hands to the client.
        return enableTls((SSLSocket) delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
        return enableTls((SSLSocket) delegate.createSocket(host, port, clientHost, clientPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls((SSLSocket) delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        return enableTls((SSLSocket) delegate.createSocket(address, port, clientAddress, clientPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // new socket also closes s.
        return enableTls((SSLSocket) delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
