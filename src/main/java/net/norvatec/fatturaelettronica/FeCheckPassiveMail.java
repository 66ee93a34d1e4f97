package net.norvatec.fatturaelettronica;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import net.norvatec.mail.MailEnvelop;
import net.norvatec.mail.Mailer;
import net.norvatec.model.Errore;
import net.norvatec.model.Esito;
import net.norvatec.utils.CryptUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Classe che controlla le mail delle fatture passive ricevute<br>
 * Gli allegati p7m vengono estratti in file ".decrypted"<br>
 */
public class FeCheckPassiveMail extends FeBase implements ICheckMail {

  /**
   * @see ICheckMail#checkMailResults(java.io.BufferedWriter, java.io.BufferedWriter, java.lang.String, java.lang.String,
   *      java.util.List)
   */
  @Override
  public int checkMailResults(final BufferedWriter writer, final BufferedWriter writerErr, final String fileProperties, final String password, final List<Integer> mailToCheck) throws Exception {

    Properties props = loadProperties(fileProperties);

    // Verifica if ci sono esiti mail
    msgLine(writer, "Inizio verifica mail");
    MailEnvelop[] messages = Mailer.fetch(getPop3Settings(props, password), "INBOX", -1, -1, mailToCheck);
    String esitiDir = props.getProperty("DIR_ESITI");

    for (int i = 0; i < messages.length; i++) {
      MailEnvelop mail = messages[i];
      // Printed for every fetched mail, whatever the verbose setting.
      System.out.println(mail.getSubject());
      // Only mails whose subject contains "Invio File " are processed.
      if (mail.getSubject().contains("Invio File ")) {

        // The folder is keyed by position in this fetch, so a later run may write into a folder
        // another mail already filled: what that run left is removed first.
        String dir = esitiDir + "/mail_" + i + "/";
        FileUtils.deleteDirectory(new File(dir));
        saveAttachments(dir, mail);

        Collection<File> attachs = FileUtils.listFiles(new File(dir), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (File attach : attachs) {
          List<String> excludedAttachs = new ArrayList<String>();
          excludedAttachs.add("daticert.xml");
          excludedAttachs.add("smime.p7s");

          boolean goodAttach = true;
          for (String badAttach : excludedAttachs) {
            if (attach.getName().equalsIgnoreCase(badAttach)) {
              goodAttach = false;
            }
          }

          List<Esito> esiti = new ArrayList<Esito>();

          if (goodAttach) {
            // The suffix test is case-sensitive and has no dot: ".P7M" is not matched. Signed
            // files produce no Esito and so log nothing.
            if (attach.getAbsolutePath().endsWith("p7m")) {
              String xmlFileName = attach.getAbsolutePath();
              String xml = CryptUtils.extractContent(xmlFileName);
              // Drops the last four characters. For example, "a.xml.p7m" becomes
              // "a.xml.decrypted". The file is written into the same folder, after the listing was
              // taken, so it is not read as an outcome.
              xmlFileName = xmlFileName.substring(0, xmlFileName.length() - 4) + ".decrypted";
              net.norvatec.utils.FileUtils.saveTextToFile(xml, xmlFileName);
            } else {
              // Every other non-excluded file is parsed as an outcome.
              esiti.add(FeUtils.readEsito(i, attach));
            }
          }

          for (Esito esito : esiti) {
            msgLine(writer, "--------------------");
            msgLine(writer, "Inizio Verifica Esito: BEGIN");
            msgLine(writer, "Id mail: " + mail.getId());
            msgLine(writer, "Riferimento Archivio: " + esito.getRiferimentoArchivio());
            msgLine(writer, "Riferimento File: " + esito.getNomeFile());
            msgLine(writer, "Descrizione:" + esito.getDescrizione());
            msgLine(writer, "Indice esito: " + esito.getIndexEsito());
            msgLine(writer, "---");
            if (esito.getErrori() != null) {
              for (Errore errore : esito.getErrori()) {
                msgLine(writer, "Inizio Errore: BEGIN");
                msgLine(writer, "Errore: " + errore.getCodice());
                msgLine(writer, "Descrizione: " + errore.getDescrizione());
                msgLine(writer, "Suggerimento: " + errore.getSuggerimento());
                msgLine(writer, "Fine Errore: END");
                msgLine(writer, "---");
              }
            }
            msgLine(writer, "Fine Verifica Esito: END");
          }
        }
      }
    }
    msgLine(writer, "Fine verifica mail");
    // Always returns OK. Errors propagate as exceptions.
    return OPERAZIONE_OK;

  }

}
