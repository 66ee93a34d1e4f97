/*
 * Signs files into CAdES .p7m envelopes with a PKCS#11 token, lists the token's certificates and
 * reads back the content of a .p7m. sign and listCertificates both open the token through
 * keyingDataProvider, which first calls installProvider so that a SunPKCS11 provider configured
 * with the token library exists process-wide before xades4j touches the token. That provider is
 * installed under a fixed name and only when absent, so the libraryPath of the first call in a
 * process stays in effect for later calls.
 */
package net.norvatec.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import xades4j.providers.KeyingDataProvider;
import xades4j.providers.impl.KeyStoreKeyingDataProvider.SigningCertSelector;
import xades4j.providers.impl.PKCS11KeyStoreKeyingDataProvider;

/**
 * CAdES signatures (.p7m) with the key and certificate of a PKCS#11 token.
 */
public class CryptUtils {

	/**
	 * Serves both as the provider name handed to xades4j and as the suffix that installProvider
	 * checks and configures, so the installed provider is named "SunPKCS11-FeTools"; the two uses
	 * must stay equal.
	 */
	private static final String PROVIDER_NAME = "FeTools";

	/**
	 * Signs inputPath into outputPath: CMS SignedData with the content attached, SHA-256 with RSA,
	 * the signer's certificate and the signing-certificate-v2 attribute, DER encoded.
	 */
	public static void sign(String inputPath, String outputPath, String pin, String libraryPath, int certificateIndex) throws Exception {
		// With the full-chain flag off in keyingDataProvider, the chain holds just the selected
		// certificate, which is why entry 0 is the signer; the key is then fetched from the token
		// for that certificate.
		KeyingDataProvider keyingData = keyingDataProvider(pin, libraryPath, new CertificateSelector(certificateIndex));
		X509Certificate cert = keyingData.getSigningCertificateChain().get(0);
		PrivateKey key = keyingData.getSigningKey(cert);

		// ESSCertIDv2 built without an algorithm identifier stands for SHA-256, so this hash must
		// stay SHA-256 over the DER form of the certificate.
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		// Issuer name and serial number pin the attribute to this exact certificate, not just to
		// any certificate with the same hash.
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))), cert.getSerialNumber());
		SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2(certHash, issuerSerial));
		// Only the signing-certificate-v2 attribute is given here;
		// DefaultSignedAttributeTableGenerator adds the content-type, message-digest and
		// signing-time attributes on top of it.
		AttributeTable signedAttributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificate)));

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
		// The envelope carries just the signer's certificate, so a verifier can find the signer by
		// its SID inside the .p7m, as FeToolsRun.verifiedContent does.
		generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));

		byte[] content = Files.readAllBytes(new File(inputPath).toPath());
		// true encapsulates the content, so the .p7m alone is enough for extractContent to return
		// it later.
		CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(content), true);
		Files.write(new File(outputPath).toPath(), signedData.toASN1Structure().getEncoded(ASN1Encoding.DER));
	}

	/**
	 * The subject names of the token's certificates, in the order the token offers them.
	 */
	public static List<String> listCertificates(String pin, String libraryPath) throws Exception {
		List<String> certificates = new ArrayList<>();
		// The returned chain is discarded: the call is made only so that the token offers its
		// certificates to the collector, which fills the list returned below.
		keyingDataProvider(pin, libraryPath, new CertificateCollector(certificates)).getSigningCertificateChain();
		return certificates;
	}

	/**
	 * The signed content of a .p7m, read as UTF-8.
	 */
	public static String extractContent(String p7mPath) throws Exception {
		CMSSignedData signedData = new CMSSignedData(Files.readAllBytes(new File(p7mPath).toPath()));
		// A detached signature has no signed content, so getSignedContent returns null and this
		// line fails.
		return new String((byte[]) signedData.getSignedContent().getContent(), StandardCharsets.UTF_8);
	}

	private static KeyingDataProvider keyingDataProvider(String pin, String libraryPath, SigningCertSelector selector) throws Exception {
		installProvider(libraryPath);
		// The PIN unlocks the token itself; the entry password provider returns null, so no
		// per-key password is asked for, and a null pin fails here on toCharArray.
		return new PKCS11KeyStoreKeyingDataProvider(libraryPath, PROVIDER_NAME, selector, () -> pin.toCharArray(), (alias, cert) -> null, false);
	}

	/**
	 * xades4j makes its SunPKCS11 provider with a constructor that Java 9 and later lack, unless a
	 * provider named "SunPKCS11-" + its provider name is installed: install it once a process.
	 */
	private static synchronized void installProvider(String libraryPath) {
		if (Security.getProvider("SunPKCS11-" + PROVIDER_NAME) == null) {
			// A configuration string starting with "--" is read by SunPKCS11 as inline text, not
			// as a file name; its name line yields a provider named "SunPKCS11-" plus
			// PROVIDER_NAME, which is exactly what the check above looks for.
			Provider provider = Security.getProvider("SunPKCS11").configure("--name = " + PROVIDER_NAME + "\nlibrary = " + libraryPath);
			Security.addProvider(provider);
		}
	}

}
