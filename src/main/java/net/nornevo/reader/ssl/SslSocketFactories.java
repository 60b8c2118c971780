/*
 * Builds TLS socket factories that take their trust managers from TrustManagerProvider. One adds a
 * client key from a BKS keystore bundled as the asset 'client'. The other has no client key and,
 * as a side effect, installs a process-wide HttpsURLConnection hostname verifier. Both return null
 * when any step throws.
 */
package net.nornevo.reader.ssl;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class SslSocketFactories {

	/**
	 * 创建带客户端证书的SSL socket工厂
	 */
	public static SSLSocketFactory createClientSocketFactory(Context ctx) {
		SSLSocketFactory tmpFactory = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			KeyStore clientKS = KeyStore.getInstance("BKS");

			// The same password opens the store and unlocks its keys for the key manager. The
			// asset stream is closed in finally even when loading fails.
			InputStream in = ctx.getAssets().open("client");
			char[] kstorepass = "<keystore-password>".toCharArray();
			try {
				clientKS.load(in, kstorepass);
			} finally {
				in.close();
			}
			kmf.init(clientKS, kstorepass);

			sslContext.init(kmf.getKeyManagers(),
					TrustManagerProvider.getTrustManagers(), null);
			tmpFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpFactory;
	}

	/**
	 * 不校验主机名的SSL socket工厂
	 */
	public static SSLSocketFactory createTrustAllSocketFactory(Context ctx) {
		SSLSocketFactory tmpFactory = null;

		// 沿用原有的默认hostname校验
		final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HostnameVerifier nameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return defaultVerifier.verify(hostname, session);
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(nameVerifier);

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// With no key managers, this context offers no client certificate.
			sslContext.init(null, TrustManagerProvider.getTrustManagers(), null);
			tmpFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpFactory;
	}
}
