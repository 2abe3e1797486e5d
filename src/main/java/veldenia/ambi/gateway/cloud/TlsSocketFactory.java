/*
 * SSLSocketFactory wrapper that lets a delegate create each socket and then limits that socket to
 * TLSv1.2 only. Each createSocket overload forwards its arguments unchanged, casts the result to
 * SSLSocket, and passes it through enableTls12, which also logs the protocols left enabled. Cipher
 * suite queries go straight to the delegate, so only the protocol choice differs from it.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.util.CasaLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {
	final SSLSocketFactory delegate;
	final CloudRequest request;

	TlsSocketFactory(CloudRequest request, SSLSocketFactory delegate) {
		super();
		this.request = request;
		this.delegate = delegate;
	}

	private SSLSocket enableTls12(SSLSocket socket) {
		// This replaces the enabled list rather than adding to it, so every other protocol version
		// is switched off. setEnabledProtocols throws IllegalArgumentException if the socket does
		// not support TLSv1.2.
		String[] versions = new String[] { "TLSv1.2" };
		socket.setEnabledProtocols(versions);
		{
			String[] protocols = socket.getEnabledProtocols();
			for (String protocol : protocols)
				CasaLog.info("enabled " + protocol);
		}
		return socket;
	}

	@Override
	public Socket createSocket(String string, int port) throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(string, port);
		return enableTls12(socket);
	}

	@Override
	public Socket createSocket(String string, int port, InetAddress localHost, int localPort) throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(string, port, localHost, localPort);
		return enableTls12(socket);
	}

	@Override
	public Socket createSocket(InetAddress addr, int port) throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(addr, port);
		return enableTls12(socket);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localHost, int localPort) throws IOException {
		SSLSocket socket = (SSLSocket) delegate.createSocket(address, port, localHost, localPort);
		return enableTls12(socket);
	}

	@Override
	public Socket createSocket(Socket socket, String string, int port, boolean autoClose) throws IOException {
		SSLSocket ss = (SSLSocket) delegate.createSocket(socket, string, port, autoClose);
		return enableTls12(ss);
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
