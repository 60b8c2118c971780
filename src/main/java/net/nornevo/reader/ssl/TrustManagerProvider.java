/*
 * Builds TrustManagers over the platform's default trust store, using the factory of the default
 * algorithm.
 */
package net.nornevo.reader.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * 系统默认信任库的 TrustManager
 */
public class TrustManagerProvider {

	public static TrustManager[] getTrustManagers() throws GeneralSecurityException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the system's default CA certificates.
		tmf.init((KeyStore) null);
		return tmf.getTrustManagers();
	}
}
