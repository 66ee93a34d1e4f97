package net.norvatec.fatturaelettronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Runs FeTools.main in a child JVM, as the ERP does, on a SoftHSM2 token made once by stubs/.
 */
class FeToolsRun {

	static final String PIN = "123456";
	static final String SUBJECT = "CN=FeTools Test,O=Norvatec,C=IT";
	/** Options of the child JVM, such as the trust store of the mail stand-in. */
	static final List<String> JVM_OPTIONS = new ArrayList<>();
	private static Path token;

	static synchronized Path token() throws Exception {
		if (token == null) {
			token = Files.createTempDirectory("token");
			Process p = new ProcessBuilder("bash", "stubs/softhsm-token.sh", token.toString(), PIN, SUBJECT).inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		return token;
	}

	/** Writes the properties file with the keys every run reads, runs FeTools and returns its exit code. */
	static int run(Path dir, String keys, String... args) throws Exception {
		Path props = dir.resolve("fetools.properties");
		Files.writeString(props, "FILE_SCAMBIO=" + path(dir, "scambio.txt") + "\nFILE_ERRORE=" + path(dir, "errore.txt")
				+ "\nCHIUDI_PROMPT=TRUE\nLIBRARY_PATH=/usr/lib/softhsm/libsofthsm2.so\nCERTIFICATE_INDEX=0\n" + keys);
		List<String> command = javaCommand();
		command.add(props.toString());
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile());
		builder.environment().put("SOFTHSM2_CONF", token().resolve("softhsm2.conf").toString());
		return (byte) builder.start().waitFor();
	}

	/** The command that starts FeTools.main in a child JVM, without its arguments. */
	static List<String> javaCommand() {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(JVM_OPTIONS);
		command.add(FeTools.class.getName());
		return command;
	}

	static String path(Path dir, String name) {
		return dir.resolve(name).toString().replace('\\', '/');
	}

	static String read(Path dir, String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	static List<String> zipEntries(Path zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile file = new ZipFile(zip.toFile())) {
			for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) {
				names.add(e.nextElement().getName());
			}
		}
		names.sort(null);
		return names;
	}

	/** Verifies the signature and returns the signed content; the signer must be the token's certificate. */
	static String verifiedContent(Path p7m) throws Exception {
		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(p7m));
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
		assertEquals(SUBJECT, cert.getSubjectX500Principal().getName());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		assertTrue(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null);
		return new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8);
	}
}
