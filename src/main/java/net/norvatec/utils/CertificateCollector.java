/*
 * Acts as a xades4j signing certificate selector that appends each offered certificate's subject
 * name, in order, to the caller's list and returns the first certificate.
 */
package net.norvatec.utils;

import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.impl.KeyStoreKeyingDataProvider;

public class CertificateCollector implements KeyStoreKeyingDataProvider.SigningCertSelector {
	
	private List<String> collector;

	public CertificateCollector(List<String> collector) {
		this.collector = collector;
	}

	@Override
	public X509Certificate selectCertificate(List<X509Certificate> availableCertificates) {
		for (X509Certificate cert : availableCertificates) {
			collector.add(cert.getSubjectX500Principal().getName());
		}
		// An empty list makes get(0) throw IndexOutOfBoundsException.
		return availableCertificates.get(0);
	}

}
