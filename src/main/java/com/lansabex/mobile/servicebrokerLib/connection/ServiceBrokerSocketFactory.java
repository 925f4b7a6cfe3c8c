/*
 * Builds TLS sockets for the Apache HTTP client scheme API and exposes the same TLS context for
 * direct use. One SSLContext is initialized with a ServiceBrokerTrustManager, created lazily on
 * first need, and shared by both socket paths. createSocket makes an unconnected socket, which
 * connectSocket then binds, connects and gives its timeouts. The layered createSocket wraps a
 * socket that is already connected. All instances compare equal, so a scheme registry treats any
 * two of them as the same factory.
 */
package com.lansabex.mobile.servicebrokerLib.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServiceBrokerSocketFactory implements SocketFactory, LayeredSocketFactory {

    /**
     * Stays null until getSSLContext first runs; after that, every socket from this instance comes
     * from the same context.
     */
    private SSLContext sslContext = null;
    
    // TLS context that validates certificates with the service broker's own trust manager
    private static SSLContext createSSLContext() throws IOException {
    	try {
    		SSLContext context = SSLContext.getInstance("TLS");
    		context.init(
    			null,
    			new TrustManager[] { new ServiceBrokerTrustManager(null) },
    			null );
    		return context;
    	} catch (Exception e) {
    		// Any failure, such as an unavailable TLS provider, is rethrown as an IOException that
    		// carries only the message, so callers see a single exception type.
    		throw new IOException( e.getMessage() );
    	}
	}
    
    private SSLContext getSSLContext() throws IOException {
    	if ( this.sslContext == null ) {
    		this.sslContext = createSSLContext();
    	}
    	return this.sslContext;
    }

	@Override
	public Socket connectSocket(
			Socket sock,
			String host,
			int port,
			InetAddress localAddress,
			int localPort,
			HttpParams params) throws IOException {

		int connTimeout = HttpConnectionParams.getConnectionTimeout( params );
		int soTimeout = HttpConnectionParams.getSoTimeout( params );
		
		InetSocketAddress remoteAddress = new InetSocketAddress( host, port );
		// A socket passed in must already be an SSLSocket, because it is cast without a check.
		SSLSocket sslsock = (SSLSocket) (( sock != null ) ? sock : createSocket() );
		
		if (( localAddress != null ) || ( localPort > 0 ) ) {
			// A null local address with a port of 0 or less skips binding; a negative port paired
			// with an address becomes 0, which lets the system choose the port.
			if ( localPort < 0 ) {
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress( localAddress, localPort );
			sslsock.bind( isa );
		}
		
		// Both timeouts come from params in milliseconds; a value of 0 means the Java socket has
		// no timeout.
		sslsock.connect( remoteAddress, connTimeout );
		sslsock.setSoTimeout( soTimeout );
		
		return sslsock;
	}

	@Override
	public Socket createSocket() throws IOException {
		SSLSocketFactory factory = getSSLContext().getSocketFactory();
		Socket sslsock = factory.createSocket();
		return sslsock;
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		// Every socket is reported as secure, without inspecting it.
		return true;
	}

	@Override
	public Socket createSocket(
			Socket socket,
			String host,
			int port,
			boolean autoClose) throws IOException {
		
		SSLSocketFactory factory = getSSLContext().getSocketFactory();
		SSLSocket sslsock = (SSLSocket) factory.createSocket(
				socket,
				host,
				port,
				autoClose );
		
		// The enabled suites on the wrapped socket are set to the factory's default list before
		// the socket is returned.
		String[] cipherSuites = factory.getDefaultCipherSuites();
		sslsock.setEnabledCipherSuites( cipherSuites );
		
		return sslsock;
	}
	
	/**
	 * Returns the lazily built shared context; KeyExchange takes its socket factory for
	 * HttpsURLConnection.
	 */
	public SSLContext createSocketContext() throws IOException {
		return getSSLContext();
	}
	
    @Override
    public boolean equals( Object obj ) {
        return (( obj != null ) && obj.getClass().equals( ServiceBrokerSocketFactory.class ) );
    }

    @Override
    public int hashCode() {
        return ServiceBrokerSocketFactory.class.hashCode();
    }
	
}
