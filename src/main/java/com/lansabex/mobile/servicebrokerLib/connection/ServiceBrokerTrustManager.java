/*
 * An X509TrustManager that hands every check to the platform's trust manager built from a given
 * KeyStore. The constructor picks the delegate once, and the three interface methods only forward
 * to it. Certificate failures therefore surface as the delegate's CertificateException.
 */
package com.lansabex.mobile.servicebrokerLib.connection;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks a server's certificate chain against the given key store, or against the platform's
 * trusted roots when the store is null.
 */
public class ServiceBrokerTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;

	public ServiceBrokerTrustManager(KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// init with a null KeyStore makes the factory use the platform's default trust store.
		factory.init(keyStore);
		X509TrustManager found = null;
		// The first X509TrustManager the factory returns is used, and any others are ignored.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				found = (X509TrustManager) manager;
				break;
			}
		}
		// Construction fails with GeneralSecurityException when there is none, so delegate is
		// never null afterwards.
		if (found == null) {
			throw new GeneralSecurityException("No X509TrustManager");
		}
		this.delegate = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
