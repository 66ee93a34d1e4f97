package net.norvatec.fatturaelettronica;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import net.norvatec.mail.MailEnvelop;
import net.norvatec.mail.MailSettings;

public class FeBase {

  public static final int OPERAZIONE_OK = 100;
  public static final int OPERAZIONE_KO = -100;

  /** Set from VERBOSE by FeTools: msgLine echoes each line to the console when true. */
  protected static boolean verbose;

  /**
   * Throws if the file cannot be opened or parsed. The finally block closes the stream even when
   * load fails.
   */
  protected Properties loadProperties(final String fileProperties) throws IOException {
    Properties props = new Properties();
    FileInputStream propsStream = null;

    try {
      propsStream = new FileInputStream(fileProperties);
      props.load(propsStream);
    } finally {
      if (propsStream != null) {
        propsStream.close();
      }
    }
    return props;
  }

  /**
   * Metodo che salva gli allegati di una mail
   *
   * @param esitiDir Directory dove salvare l allegato
   * @param mail Mail dalla quale estrarre l allegato
   * @throws FileNotFoundException
   * @throws IOException
   */
  protected void saveAttachments(final String esitiDir, final MailEnvelop mail) throws FileNotFoundException, IOException {
    // Write the attachments on disk
    final File dir = new File(esitiDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    // The separator is appended so that a sibling folder sharing the prefix, such as "esiti2" next
    // to "esiti", fails the check below.
    final String dirPath = dir.getCanonicalPath() + File.separator;

    for (final String key : mail.getAttachments().keySet()) {
      final File target = new File(dir, key);
      // Attachments whose name resolves outside the directory, such as "../x", are silently
      // skipped.
      if (!target.getCanonicalPath().startsWith(dirPath)) {
        continue;
      }
      // Every attachment value is assumed to be a ByteArrayOutputStream; any other type throws
      // ClassCastException.
      final ByteArrayOutputStream out = (ByteArrayOutputStream) mail.getAttachments().get(key);
      final FileOutputStream fos = new FileOutputStream(target);
      final DataOutputStream dos = new DataOutputStream(fos);
      dos.write(out.toByteArray());
      fos.close();
      out.close();
    }
  }

  /**
   * Scrive sul file di log
   *
   * @param writer Writer del file di log
   * @param line Linea da aggiungere al file di log
   *
   * @throws IOException
   */
  protected void msgLine(final BufferedWriter writer, final String line) throws IOException {
    final String outLine = "OK: " + line;
    // Lines always end with CRLF, whatever the platform.
    writer.write(outLine + "\r\n");
    if (verbose) System.out.println(outLine);
  }

  protected static MailSettings getPop3Settings(final Properties props, final String password) {
    final MailSettings settings = new MailSettings();
    settings.setHost(props.getProperty("SERVER"));
    settings.setPort(props.getProperty("PORT"));
    // POP3 over TLS; PORT is passed on as a string.
    settings.setStore("pop3s");
    settings.setUseTls(true);
    settings.setUsername(props.getProperty("USERNAME"));
    settings.setPassword(password);

    return settings;
  }
}
