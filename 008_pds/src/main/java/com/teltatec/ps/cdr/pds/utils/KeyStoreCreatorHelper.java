package com.teltatec.ps.cdr.pds.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * KeyStore Helper
 */
public final class KeyStoreCreatorHelper {
	
	/**
	 * Utility class, not instantiable
	 */
	private KeyStoreCreatorHelper() {

	}
	
	/**
	 * Returns a keystore object loaded from the given file
	 * 
	 * @param keystorePass
	 * @param pkFileName
	 * @param keystoreType keystore type, e.g. PKCS12 or JKS
	 * 
	 * @return the loaded keystore
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public static KeyStore getKeyStore(String keystorePass, String pkFileName, String keystoreType)
			throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		// An unsupported keystoreType fails here with KeyStoreException before the file is opened.
		KeyStore keystore = KeyStore.getInstance(keystoreType);

		// The stream is closed even when load throws, for example on a wrong password.
		try (InputStream fis = Files.newInputStream(Paths.get(pkFileName))) {
			// A null keystorePass throws NullPointerException at this call.
			keystore.load(fis, keystorePass.toCharArray());
		}
		
		return keystore;
	}
}
