/*
 * Picks the signing certificate at a fixed zero-based position in the list a xades4j keystore
 * provider offers.
 */
package net.norvatec.utils;

import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

public class CertificateSelector implements KeyStoreKeyingDataProvider.SigningCertSelector {

	private int index;

	public CertificateSelector (int index) {
		this.index = index;
	}

	@Override
	public X509Certificate selectCertificate(List<X509Certificate> availableCertificates) {
		// An index outside the list throws IndexOutOfBoundsException.
		return availableCertificates.get(index);
	}

}
