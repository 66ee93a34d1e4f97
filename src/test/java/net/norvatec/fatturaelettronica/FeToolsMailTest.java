/*
 * Runs FeTools in a child JVM against an in-process GreenMail server with SMTPS and POP3S on
 * dynamic ports, started fresh for each test with one account. The send tests (functions 2, 4, 8)
 * build keys with sendKeys and inspect what GreenMail received. The read tests (3, 11) put PEC
 * messages in the inbox with deliver, write the ids already handled into the FILE_MAIL file
 * through readKeys, and check the exchange log and the folders written under DIR_ESITI. sendKeys
 * and readKeys read the live ports, so they only work after startGreenMail.
 */
package net.norvatec.fatturaelettronica;

import static net.norvatec.fatturaelettronica.FeToolsRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Functions 2, 3, 4, 8 and 11 against GreenMail (SMTPS and POP3S) as the PEC provider.
 */
class FeToolsMailTest {

	/**
	 * A rejection notice with one Errore; its NomeFile, Codice, Descrizione and Suggerimento are
	 * the values readsReceiptsOfSentInvoices expects to see echoed in the log.
	 */
	static final String ESITO = "<ns2:NotificaScarto xmlns:ns2='http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.0'>"
			+ "<IdentificativoSdI>111</IdentificativoSdI><NomeFile>IT01234567890_00001.xml.p7m</NomeFile><ListaErrori><Errore>"
			+ "<Codice>00200</Codice><Descrizione>File non conforme</Descrizione><Suggerimento>Verificare il file</Suggerimento>"
			+ "</Errore></ListaErrori><Descrizione>Scarto</Descrizione></ns2:NotificaScarto>";

	@TempDir
	Path dir;
	GreenMail greenMail;
	GreenMailUser user;

	/**
	 * Runs once per class, before any test; since JVM_OPTIONS is a static list in FeToolsRun, the
	 * added options reach every child JVM started afterwards in the same test JVM, other test
	 * classes included.
	 */
	@BeforeAll
	static void trustGreenMail(@TempDir Path trust) throws Exception {
		// SMTPS checks the server's key against the JVM's trust store: trust the key in GreenMail's jar.
		Path store = trust.resolve("greenmail.p12");
		Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), store);
		JVM_OPTIONS.add("-Djavax.net.ssl.trustStore=" + store);
		JVM_OPTIONS.add("-Djavax.net.ssl.trustStorePassword=changeit");
	}

	@BeforeEach
	void startGreenMail() {
		// Dynamic ports avoid clashes between runs; the real port numbers are known only after
		// start, which is why the key builders query the server.
		greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTPS.dynamicPort(), ServerSetupTest.POP3S.dynamicPort() });
		greenMail.start();
		// The login equals the address that USERNAME names in the keys;
		// refusedLoginIsLoggedAsError passes a different password to get the login refused.
		user = greenMail.setUser("fatture@pec.local", "fatture@pec.local", "secret");
	}

	@AfterEach
	void stopGreenMail() {
		greenMail.stop();
	}

	/**
	 * One TO and two ';'-separated CC addresses make three recipients, so each send test expects
	 * three received messages.
	 */
	String sendKeys(int function, String attachments) {
		return "TIPO_FUNZIONE=" + function + "\nSERVER=localhost\nPORT=" + greenMail.getSmtps().getPort()
				+ "\nUSERNAME=fatture@pec.local\nFROM=fatture@pec.local\nTO=sdi01@pec.local\nCC=a@pec.local;b@pec.local\n"
				+ "SUBJECT=Invio fatture\nBODY=In allegato\nATTACHMENTS=" + attachments + "\n";
	}

	String readKeys(int function, String senders, String... handledIds) throws Exception {
		// Each handled id is written as an "id=OK" line; for ids A and B the file reads
		// "A=OK\nB=OK\n", which marks those mails as already dealt with.
		Files.writeString(dir.resolve("mail.properties"), String.join("=OK\n", handledIds) + "=OK\n");
		return "TIPO_FUNZIONE=" + function + "\nSERVER=localhost\nPORT=" + greenMail.getPop3s().getPort()
				+ "\nUSERNAME=fatture@pec.local\nFILE_MAIL=" + path(dir, "mail.properties") + "\nSENDERS=" + senders
				+ "\nDIR_ESITI=" + path(dir, "esiti") + "\n";
	}

	/** The attachments of the one mail each recipient got, by file name. */
	List<String> receivedAttachments(int recipients) throws Exception {
		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail stores one message per recipient, so the count equals the number of recipients
		// while all copies share the same content; only the first is inspected.
		assertEquals(recipients, received.length);
		assertEquals("Invio fatture", received[0].getSubject());
		List<String> names = new ArrayList<>();
		Multipart content = (Multipart) received[0].getContent();
		// Starts at 1 because part 0 is taken as the body text; every later part is read as an
		// attachment and its file name collected.
		for (int i = 1; i < content.getCount(); i++) {
			names.add(content.getBodyPart(i).getFileName());
		}
		return names;
	}

	/**
	 * Puts a PEC in the inbox, the attachments inside its postacert.eml (a "" name leaves a part
	 * without a file name), and returns the PEC's Message-ID.
	 */
	String deliver(String from, String subject, Map<String, byte[]> attachments) throws Exception {
		MimeMessage postacert = new MimeMessage(Session.getInstance(new Properties()));
		postacert.setFrom(new InternetAddress("mittente@altro.it"));
		// The inner message drops the PEC prefix from the subject, as a forwarded original would
		// show it, and has its own sender distinct from the outer one.
		postacert.setSubject(subject.replace("POSTA CERTIFICATA: ", ""));
		Multipart content = new MimeMultipart();
		for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getValue(), "application/octet-stream")));
			// An empty key keeps the part without a file name, so a run meets an attachment it
			// cannot save under a name.
			if (!attachment.getKey().isEmpty()) part.setFileName(attachment.getKey());
			content.addBodyPart(part);
		}
		postacert.setContent(content);
		postacert.saveChanges();
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress("fatture@pec.local"));
		message.setSubject(subject);
		Multipart envelope = new MimeMultipart();
		BodyPart body = new MimeBodyPart();
		body.setText("Messaggio di posta certificata");
		envelope.addBodyPart(body);
		MimeBodyPart eml = new MimeBodyPart();
		// The original is embedded as a message/rfc822 part after a plain text part, the layout
		// the read functions have to unwrap.
		eml.setContent(postacert, "message/rfc822");
		envelope.addBodyPart(eml);
		message.setContent(envelope);
		message.saveChanges();
		user.deliver(message);
		// saveChanges above assigns this Message-ID; it is the id the runs log and compare against
		// the handled ids in FILE_MAIL.
		return message.getMessageID();
	}

	@Test
	void sendsPecWithAttachments() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura/>");
		// Exit code 100 marks success; three messages arrive, one per recipient, each with the
		// single attachment.
		assertEquals(100, run(dir, sendKeys(2, path(dir, "fattura.xml")), "secret"));
		assertEquals(List.of("fattura.xml"), receivedAttachments(3));
		assertTrue(read(dir, "scambio.txt").contains("OK: Mail inoltrata"));
	}

	@Test
	void refusedLoginIsLoggedAsError() throws Exception {
		Files.writeString(dir.resolve("fattura.xml"), "<Fattura/>");
		// A refused login exits with -100 and writes the error log; nothing is delivered and no
		// success line is logged.
		assertEquals(-100, run(dir, sendKeys(2, path(dir, "fattura.xml")), "wrong"));
		assertTrue(read(dir, "errore.txt").startsWith("ERROR: Errore invio mail"));
		assertFalse(read(dir, "scambio.txt").contains("Mail inoltrata"));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void zipsAndSendsPec() throws Exception {
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/a.xml"), "<a/>");
		// ATTACHMENTS names the zip that function 8 first builds from FILE_INPUT into FILE_OUTPUT,
		// so the file exists only once the zipping is done.
		String keys = sendKeys(8, path(dir, "fatture.zip")) + "FILE_INPUT=" + path(dir, "in") + "\nFILE_OUTPUT=" + path(dir, "fatture.zip");
		assertEquals(100, run(dir, keys, "secret"));
		assertEquals(List.of("fatture.zip"), receivedAttachments(3));
		assertEquals(List.of("a.xml"), zipEntries(dir.resolve("fatture.zip")));
	}

	@Test
	void signsZipsAndSendsPec() throws Exception {
		Files.createDirectories(dir.resolve("in"));
		Files.writeString(dir.resolve("in/a.xml"), "<a/>");
		String keys = sendKeys(4, path(dir, "fatture.zip")) + "FILE_INPUT=" + path(dir, "in") + "\nFILE_OUTPUT=" + path(dir, "fatture.zip");
		// Function 4 signs before zipping, so the PIN follows the mail password; the zip holds
		// only the .p7m, and the .p7m is written next to its source inside in/.
		assertEquals(100, run(dir, keys, "secret", PIN));
		assertEquals(List.of("fatture.zip"), receivedAttachments(3));
		assertEquals(List.of("a.xml.p7m"), zipEntries(dir.resolve("fatture.zip")));
		assertEquals("<a/>", verifiedContent(dir.resolve("in/a.xml.p7m")));
	}

	@Test
	void readsReceiptsOfSentInvoices() throws Exception {
		// Three mails: the first is already handled, the second comes from a sender outside
		// SENDERS, and only the third is new and matching.
		String handled = deliver("posta-certificata@pec.local", "POSTA CERTIFICATA: Ricevuta di consegna 1", Map.of("esito.xml", ESITO.getBytes()));
		deliver("cliente@altro.it", "Ricevuta di consegna 2", Map.of("esito.xml", ESITO.getBytes()));
		String orphan = deliver("posta-certificata@pec.local", "POSTA CERTIFICATA: Notifica di scarto 3",
				Map.of("esito.xml", ESITO.getBytes(), "daticert.xml", "<postacert/>".getBytes()));
		// The sender holds both SENDERS entries: the mail is still one orphan.
		assertEquals(100, run(dir, readKeys(3, "posta-certificata@pec.local,posta-certificata", handled), "secret"));
		String log = read(dir, "scambio.txt");
		// The index before "=" matches the zero-based position of the mail in the inbox: 2 for the
		// third mail here, 1 for the second in readsIncomingInvoices.
		assertTrue(log.contains("OK: Mail non verificate: 1\r\nOK: --- ORPHANS ---\r\nOK: 2=" + orphan + "\r\nOK: --- ORPHANS END ---"), log);
		assertTrue(log.contains("OK: Id mail: " + orphan + "\r\nOK: Riferimento Archivio: null\r\nOK: Riferimento File: IT01234567890_00001.xml.p7m"), log);
		assertTrue(log.contains("OK: Errore: 00200\r\nOK: Descrizione: File non conforme\r\nOK: Suggerimento: Verificare il file"), log);
		// Exactly one occurrence means only the orphan was examined; the handled mail and the mail
		// from the other sender were skipped.
		assertEquals(1, log.split("Inizio Verifica Esito").length - 1, log);
		// The attachment of the first examined mail is saved byte for byte under mail_0.
		assertEquals(ESITO, read(dir, "esiti/mail_0/esito.xml"));

		// A later run puts another receipt, with a part that has no file name, in the same folder.
		String next = deliver("posta-certificata@pec.local", "POSTA CERTIFICATA: Ricevuta di consegna 4",
				Map.of("esito2.xml", ESITO.getBytes(), "", new byte[] { 0, 1 }));
		// Both earlier ids are now handled, so only the new mail is read, and its nameless part
		// must not make the run fail.
		assertEquals(100, run(dir, readKeys(3, "posta-certificata", handled, orphan), "secret"));
		log = read(dir, "scambio.txt");
		assertTrue(log.contains("OK: Id mail: " + next), log);
		assertEquals(1, log.split("Inizio Verifica Esito").length - 1, log);
		// The new mail reuses mail_0 but carries esito2.xml; the earlier esito.xml being gone
		// shows that the folder is emptied before it is reused.
		assertFalse(Files.exists(dir.resolve("esiti/mail_0/esito.xml")));
	}

	@Test
	void readsIncomingInvoices() throws Exception {
		Files.writeString(dir.resolve("IT01234567890_00001.xml"), "<FatturaElettronica>è</FatturaElettronica>");
		// Function 1 signs a real .p7m with the token first; the accented character checks that
		// the text survives the signature and the extraction in UTF-8.
		assertEquals(100, run(dir, "TIPO_FUNZIONE=1\nFILE_INPUT=" + path(dir, "IT01234567890_00001.xml") + "\nFILE_OUTPUT="
				+ path(dir, "IT01234567890_00001.xml.p7m"), PIN));
		byte[] p7m = Files.readAllBytes(dir.resolve("IT01234567890_00001.xml.p7m"));
		String metadati = "<FileMetadati><IdentificativoSdI>222</IdentificativoSdI><NomeFile>IT01234567890_00001.xml.p7m</NomeFile></FileMetadati>";
		String handled = deliver("sdi01@pec.fatturapa.it", "POSTA CERTIFICATA: Invio File 221", Map.of("IT01234567890_00001.xml.p7m", p7m));
		String orphan = deliver("sdi01@pec.fatturapa.it", "POSTA CERTIFICATA: Invio File 222",
				Map.of("IT01234567890_00001.xml.p7m", p7m, "IT01234567890_00001_MT_001.xml", metadati.getBytes()));
		// SENDERS holds only part of the sender's address, and the mail still matches.
		assertEquals(100, run(dir, readKeys(11, "pec.fatturapa.it", handled), "secret"));
		String log = read(dir, "scambio.txt");
		assertTrue(log.contains("OK: Mail non verificate: 1\r\nOK: --- ORPHANS ---\r\nOK: 1=" + orphan), log);
		assertTrue(log.contains("OK: Id mail: " + orphan + "\r\nOK: Riferimento Archivio: null\r\nOK: Riferimento File: IT01234567890_00001.xml.p7m"), log);
		// The extracted content is written under the file name without .p7m plus ".decrypted", and
		// read back as UTF-8 so the accented character is compared exactly.
		assertEquals("<FatturaElettronica>è</FatturaElettronica>", Files.readString(dir.resolve("esiti/mail_0/IT01234567890_00001.xml.decrypted"), StandardCharsets.UTF_8));

		// A later run puts another invoice in the same folder: only its own files are read.
		String next = deliver("sdi01@pec.fatturapa.it", "POSTA CERTIFICATA: Invio File 223", Map.of("IT01234567890_00002_MT_001.xml", metadati.getBytes()));
		assertEquals(100, run(dir, readKeys(11, "pec.fatturapa.it", handled, orphan), "secret"));
		log = read(dir, "scambio.txt");
		assertTrue(log.contains("OK: Id mail: " + next), log);
		assertEquals(1, log.split("Inizio Verifica Esito").length - 1, log);
		// The .decrypted file from the earlier run is gone, so the old contents of mail_0 were
		// removed, not mixed with the new mail.
		assertFalse(Files.exists(dir.resolve("esiti/mail_0/IT01234567890_00001.xml.decrypted")));
	}
}
