/*
 * Runs functions 1, 5, 6, 7, 9 and 10 of FeTools in a child JVM through FeToolsRun.run, checking
 * exit codes, output files and the exchange and error logs. The arguments after the properties
 * path depend on the function: function 1 takes the PIN alone, functions 5 and 7 take an empty
 * first argument and then the PIN, function 6 takes two empty ones, and functions 9 and 10 take
 * the stylesheet or schema path.
 */
package net.norvatec.fatturaelettronica;

import static net.norvatec.fatturaelettronica.FeToolsRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Functions 1, 5, 6, 7, 9 and 10, run as the ERP runs them.
 */
class FeToolsTest {

	@TempDir
	Path dir;

	@Test
	void signsFileIntoP7m() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura>è</Fattura>");
		// run casts the exit status to byte: 100 stays 100, while a failure reported as -100
		// leaves the process as 156 and comes back as -100.
		assertEquals(100, run(dir, "TIPO_FUNZIONE=1\nVERBOSE=TRUE\nFILE_INPUT=" + path(dir, "fattura.xml") + "\nFILE_OUTPUT=" + path(dir, "fattura.xml.p7m"), PIN));
		assertEquals("<Fattura>è</Fattura>", verifiedContent(dir.resolve("fattura.xml.p7m")));
		assertTrue(read(dir, "scambio.txt").contains("OK: File cifrato con successo"));
		// VERBOSE=TRUE echoes the OK lines to the console too.
		assertTrue(read(dir, "console.txt").contains("OK: File cifrato con successo"));
	}

	@Test
	void wrongPinIsLoggedAsError() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura/>");
		// A wrong PIN exits with -100, and the token's own error code appears in the message,
		// written to both the exchange log and the error log.
		assertEquals(-100, run(dir, "TIPO_FUNZIONE=1\nFILE_INPUT=" + path(dir, "fattura.xml") + "\nFILE_OUTPUT=" + path(dir, "fattura.xml.p7m"), "000000"));
		assertTrue(read(dir, "scambio.txt").contains("ERROR: Errore cifratura file: CKR_PIN_INCORRECT"));
		assertTrue(read(dir, "errore.txt").contains("ERROR: Errore cifratura file: CKR_PIN_INCORRECT"));
	}

	@Test
	void signsFolderAndZipsP7m() throws Exception {
		Files.createDirectories(dir.resolve("in/sub"));
		Files.writeString(dir.resolve("in/a.xml"), "<a/>");
		Files.writeString(dir.resolve("in/sub/b.xml"), "<b/>");
		String keys = "TIPO_FUNZIONE=5\nFILE_INPUT=" + path(dir, "in") + "\nFILE_OUTPUT=" + path(dir, "out.zip");
		assertEquals(100, run(dir, keys, "", PIN));
		// Files in subfolders are signed as well, yet the zip is flat: each entry is only a file
		// name, sorted by zipEntries before the comparison.
		assertEquals(List.of("a.xml.p7m", "b.xml.p7m"), zipEntries(dir.resolve("out.zip")));
		// Each .p7m is written beside its source, here inside sub/.
		assertEquals("<b/>", verifiedContent(dir.resolve("in/sub/b.xml.p7m")));

		// A file that fails to sign, here on a wrong PIN, stops the run before anything is zipped.
		Files.delete(dir.resolve("out.zip"));
		assertEquals(-100, run(dir, keys, "", "000000"));
		assertFalse(Files.exists(dir.resolve("out.zip")));
	}

	@Test
	void zipsFolder() throws Exception {
		Files.createDirectories(dir.resolve("in/sub"));
		Files.writeString(dir.resolve("in/a.xml"), "<a/>");
		Files.writeString(dir.resolve("in/sub/b.xml"), "<b/>");
		// Function 6 zips the original files recursively with no signing, so the two unused
		// arguments are empty strings.
		assertEquals(100, run(dir, "TIPO_FUNZIONE=6\nFILE_INPUT=" + path(dir, "in") + "\nFILE_OUTPUT=" + path(dir, "out.zip"), "", ""));
		assertEquals(List.of("a.xml", "b.xml"), zipEntries(dir.resolve("out.zip")));
	}

	@Test
	void listsCertificates() throws Exception {
		assertEquals(100, run(dir, "TIPO_FUNZIONE=7\nFILE_OUTPUT=" + path(dir, "certs.txt"), "", PIN));
		// With a single certificate on the token, the file holds exactly its subject name with
		// nothing after it.
		assertEquals(SUBJECT, read(dir, "certs.txt"));
	}

	@Test
	void convertsWithXsl() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura><Cliente>Rossi</Cliente></Fattura>");
		Files.writeString(dir.resolve("t.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'>Cliente: <xsl:value-of select='Fattura/Cliente'/></xsl:template></xsl:stylesheet>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=9\nFILE_INPUT=" + path(dir, "fattura.xml") + "\nFILE_OUTPUT=" + path(dir, "out.txt"), path(dir, "t.xsl")));
		// The stylesheet's text output method writes plain text, so the file holds the transformed
		// text alone.
		assertEquals("Cliente: Rossi", read(dir, "out.txt"));
	}

	@Test
	void validatesAgainstXsd() throws Exception {
		Files.writeString(dir.resolve("t.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='Numero' type='xs:int'/></xs:schema>");
		Files.writeString(dir.resolve("good.xml"), "<Numero>12</Numero>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=10\nFILE_INPUT=" + path(dir, "good.xml") + "\nFILE_OUTPUT=" + path(dir, "errors.txt"), path(dir, "t.xsd")));
		// A valid file still produces the errors file, left empty.
		assertEquals("", read(dir, "errors.txt"));

		Files.writeString(dir.resolve("bad.xml"), "<Numero>dodici</Numero>");
		assertEquals(100, run(dir, "TIPO_FUNZIONE=10\nFILE_INPUT=" + path(dir, "bad.xml") + "\nFILE_OUTPUT=" + path(dir, "errors.txt"), path(dir, "t.xsd")));
		// Validation errors are not a failure: the run still exits with 100, writes the parser's
		// messages to FILE_OUTPUT and notes in the log that the validation ended with errors.
		assertTrue(read(dir, "errors.txt").contains("'dodici' is not a valid value for 'integer'"), read(dir, "errors.txt"));
		assertTrue(read(dir, "scambio.txt").contains("OK: La validazione si è conclusa con errori"));
	}

	@Test
	void noArgumentsRunsNothing() throws Exception {
		Process p = new ProcessBuilder(javaCommand()).redirectErrorStream(true).start();
		// Closing the child's stdin ends at once any read it makes from the console.
		p.getOutputStream().close();
		String console = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Without a properties path the child exits with status 255, which the byte cast turns
		// into -1.
		assertEquals(-1, (byte) p.waitFor());
		assertTrue(console.contains("ERROR: Parametri insufficenti"));
	}
}
