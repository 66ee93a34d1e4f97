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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Classe che controlla gli esiti delle fatture Attive inviate tramite mail<br>
 */
public class FeCheckActiveMail extends FeBase implements ICheckMail {

  /**
   * @see ICheckMail#checkMailResults(java.io.BufferedWriter, java.io.BufferedWriter, java.lang.String, java.lang.String,
   *      java.util.List)
   */
  @Override
  public int checkMailResults(final BufferedWriter writer, final BufferedWriter writerErr, final String fileProperties,
    final String password, final List<Integer> mailToCheck) throws Exception {

    Properties props = loadProperties(fileProperties);

    // Verifica if ci sono esiti mail
    msgLine(writer, "Inizio verifica mail");
    // Only the messages listed in mailToCheck are requested. The fetched order sets the index i
    // used below.
    MailEnvelop[] messages = Mailer.fetch(getPop3Settings(props, password), "INBOX", -1, -1, mailToCheck);
    String esitiDir = props.getProperty("DIR_ESITI");

    for (int i = 0; i < messages.length; i++) {
      MailEnvelop mail = messages[i];
      // Only delivery receipts, rejection notices and non-delivery notices are processed. Any
      // other subject is ignored.
      if (mail.getSubject().contains("Ricevuta di consegna ") || mail.getSubject().contains("Notifica di scarto ")
        || mail.getSubject().contains("Notifica di mancata consegna ")) {

        // The folder name depends on the position in this fetch, not on the mail id. A later run
        // can reuse the same folder for a different mail, so what an earlier run left is removed.
        String dir = esitiDir + "/mail_" + i + "/";
        FileUtils.deleteDirectory(new File(dir));
        saveAttachments(dir, mail);

        // The listing is recursive and holds the attachments just saved.
        Collection<File> attachs = FileUtils.listFiles(new File(dir), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        for (File attach : attachs) {
          List<String> excludedAttachs = new ArrayList<String>();
          // These two names are never read as outcomes. The match ignores case.
          excludedAttachs.add("daticert.xml");
          excludedAttachs.add("smime.p7s");

          boolean goodAttach = true;
          for (String badAttach : excludedAttachs) {
            if (attach.getName().equalsIgnoreCase(badAttach)) {
              goodAttach = false;
            }
          }

          // Holds at most one outcome, because each attachment yields a single Esito.
          List<Esito> esiti = new ArrayList<Esito>();

          if (goodAttach) {
            esiti.add(FeUtils.readEsito(i, attach));
          }

          for (Esito esito : esiti) {
            msgLine(writer, "--------------------");
            msgLine(writer, "Inizio Verifica Esito: BEGIN");
            msgLine(writer, "Id mail: " + mail.getId());
            msgLine(writer, "Riferimento Archivio: " + esito.getRiferimentoArchivio());
            msgLine(writer, "Riferimento File: " + esito.getNomeFile());
            msgLine(writer, "Descrizione:" + esito.getDescrizione());
            msgLine(writer, "---");
            // A null error list means no errors are logged.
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
    // Always returns OK. Failures surface only as thrown exceptions.
    return OPERAZIONE_OK;

  }

}
