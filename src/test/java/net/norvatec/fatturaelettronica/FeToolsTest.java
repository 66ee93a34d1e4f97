package net.norvatec.fatturaelettronica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs FeTools.main in a child JVM, as the ERP does, on a SoftHSM2 token made by stubs/.
 */
class FeToolsTest {

	static final String PIN = "123456";
	static final String SUBJECT = "CN=FeTools Test,O=Norvatec,C=IT";
	static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

	@TempDir
	static Path token;
	@TempDir
	Path dir;

	@BeforeAll
	static void makeToken() throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/softhsm-token.sh", token.toString(), PIN, SUBJECT).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/** Writes the properties file with the keys every run reads, runs FeTools and returns its exit code. */
	static int run(Path dir, String keys, String... args) throws Exception {
		Path props = dir.resolve("job.properties");
		Files.writeString(props, "FILE_SCAMBIO=" + path(dir, "scambio.txt") + "\nFILE_ERRORE=" + path(dir, "errore.txt")
				+ "\nCHIUDI_PROMPT=TRUE\nLIBRARY_PATH=" + LIBRARY + "\nCERTIFICATE_INDEX=0\n" + keys);
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), FeTools.class.getName(), props.toString()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.txt").toFile());
		builder.environment().put("SOFTHSM2_CONF", token.resolve("softhsm2.conf").toString());
		return (byte) builder.start().waitFor();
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
		assertTrue(signer.getSignedAttributes().get(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_aa_signingCertificateV2) != null);
		return new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8);
	}

	@Test
	void signsFileIntoP7m() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura>è</Fattura>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=1\nFILE_INPUT=" + path(dir, "fattura.xml") + "\nFILE_OUTPUT=" + path(dir, "fattura.xml.p7m"), PIN));
		assertEquals("<Fattura>è</Fattura>", verifiedContent(dir.resolve("fattura.xml.p7m")));
		assertTrue(read(dir, "scambio.txt").contains("OK: File cifrato con successo"));
	}

	@Test
	void wrongPinIsLoggedAsError() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura/>");
		assertEquals(-100, run(dir, "TIPO_FUNZIONE=1\nFILE_INPUT=" + path(dir, "fattura.xml") + "\nFILE_OUTPUT=" + path(dir, "fattura.xml.p7m"), "000000"));
		assertTrue(read(dir, "scambio.txt").contains("ERROR: Errore cifratura file: CKR_PIN_INCORRECT"));
		assertTrue(read(dir, "errore.txt").contains("ERROR: Errore cifratura file: CKR_PIN_INCORRECT"));
	}

	@Test
	void signsFolderAndZipsP7m() throws Exception {
		Files.createDirectories(dir.resolve("in/sub"));
		Files.writeString(dir.resolve("in/a.xml"), "<a/>");
		Files.writeString(dir.resolve("in/sub/b.xml"), "<b/>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=5\nFILE_INPUT=" + path(dir, "in") + "\nFILE_OUTPUT=" + path(dir, "out.zip"), "", PIN));
		assertEquals(List.of("a.xml.p7m", "b.xml.p7m"), zipEntries(dir.resolve("out.zip")));
		assertEquals("<b/>", verifiedContent(dir.resolve("in/sub/b.xml.p7m")));
	}

	@Test
	void zipsFolder() throws Exception {
		Files.createDirectories(dir.resolve("in/sub"));
		Files.writeString(dir.resolve("in/a.xml"), "<a/>");
		Files.writeString(dir.resolve("in/sub/b.xml"), "<b/>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=6\nFILE_INPUT=" + path(dir, "in") + "\nFILE_OUTPUT=" + path(dir, "out.zip"), "", ""));
		assertEquals(List.of("a.xml", "b.xml"), zipEntries(dir.resolve("out.zip")));
	}

	@Test
	void listsCertificates() throws Exception {
		assertEquals(100, run(dir, "TIPO_FUNZIONE=7\nFILE_OUTPUT=" + path(dir, "certs.txt"), "", PIN));
		assertEquals(SUBJECT, read(dir, "certs.txt"));
	}

	@Test
	void convertsWithXsl() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura><Cliente>Rossi</Cliente></Fattura>");
		Files.writeString(dir.resolve("t.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>Cliente: <xsl:value-of select='Fattura/Cliente'/></xsl:template></xsl:stylesheet>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=9\nFILE_INPUT=" + path(dir, "fattura.xml") + "\nFILE_OUTPUT=" + path(dir, "out.txt"), path(dir, "t.xsl")));
		assertEquals("Cliente: Rossi", read(dir, "out.txt"));
	}

	@Test
	void validatesAgainstXsd() throws Exception {
		Files.writeString(dir.resolve("t.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='Numero' type='xs:int'/></xs:schema>");
		Files.writeString(dir.resolve("good.xml"), "<Numero>12</Numero>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=10\nFILE_INPUT=" + path(dir, "good.xml") + "\nFILE_OUTPUT=" + path(dir, "errors.txt"), path(dir, "t.xsd")));
		assertEquals("", read(dir, "errors.txt"));

		Files.writeString(dir.resolve("bad.xml"), "<Numero>dodici</Numero>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=10\nFILE_INPUT=" + path(dir, "bad.xml") + "\nFILE_OUTPUT=" + path(dir, "errors.txt"), path(dir, "t.xsd")));
		assertTrue(read(dir, "errors.txt").contains("'dodici' is not a valid value for 'integer'"), read(dir, "errors.txt"));
		assertTrue(read(dir, "scambio.txt").contains("OK: La validazione si è conclusa con errori"));
	}

	@Test
	void noArgumentsRunsNothing() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				FeTools.class.getName()).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String console = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(-1, (byte) p.waitFor());
		assertTrue(console.contains("ERROR: Parametri insufficenti"));
	}
}
