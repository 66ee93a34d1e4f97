/*
 * Command-line tool that reads a properties file named by the first argument, opens an exchange
 * log and an error log from its FILE_SCAMBIO and FILE_ERRORE keys, and runs one operation chosen
 * by TIPO_FUNZIONE: signing a file, sending mail over SMTPS, checking inbox results, zipping files
 * (signed or not) and mailing them, listing certificates, XSL conversion or XSD validation. Each
 * operation reloads the same properties file for its own keys, reports progress through msgLine
 * and errorLine, and returns OPERAZIONE_OK or OPERAZIONE_KO, which manage passes to System.exit.
 * The static ambienteTest and inherited verbose flags are set from the properties before any
 * operation runs.
 */
package net.norvatec.fatturaelettronica;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.norvatec.mail.MailEnvelop;
import net.norvatec.mail.MailSettings;
import net.norvatec.mail.Mailer;
import net.norvatec.model.ChiaveValore;
import net.norvatec.utils.CryptUtils;
import net.norvatec.utils.XmlUtils;
import net.norvatec.utils.XslUtils;
import net.norvatec.utils.ZipUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.xml.sax.SAXException;

import xades4j.verification.UnexpectedJCAException;

public class FeTools extends FeBase{

	static char SEP = File.separatorChar;
	/**
	 * Set to true when the AMBIENTE property equals TEST in any case; it is assigned again on each
	 * manage call.
	 */
	public static boolean ambienteTest = false;
	
	
	
	public static void main(String[] args) throws IOException {
	
		FeTools feTools = new FeTools();
		feTools.manage(args);
	}

	/**
	 * Positional arguments: args[0] is the properties path; args[1] is the mail password or, for
	 * functions 9 and 10, the XSL or XSD path; args[2] is the signing PIN for functions 4 to 7.
	 * returnCode stays -1 when arguments are missing, an exception escapes, or TIPO_FUNZIONE
	 * matches none of the values 1 to 11, and that value reaches System.exit.
	 */
	@SuppressWarnings("resource")
	public void manage(String[] args) throws IOException {
		
		int returnCode =-1;
		boolean chiudiPrompt = false;
		
		// Nothing is opened yet, so this error reaches only the console.
		if(args.length < 1) {
			errorLine(null, null, "Parametri insufficenti",null);
		}else {
			String propertiesPath = args[0];
			FileWriter writerScambio = null;
			FileWriter writerError = null;
			BufferedWriter writer = null;
			BufferedWriter writerErr = null;
			try {
				Properties props = loadProperties(propertiesPath);
				String tipoFunzione = props.getProperty("TIPO_FUNZIONE");
				String fileScambio = props.getProperty("FILE_SCAMBIO");
				String fileErrore = props.getProperty("FILE_ERRORE");
				// Comparing from the literal side makes a missing key give false instead of
				// throwing.
				chiudiPrompt = "TRUE".equalsIgnoreCase (props.getProperty("CHIUDI_PROMPT"));
				ambienteTest = "TEST".equalsIgnoreCase (props.getProperty("AMBIENTE"));
				verbose = "TRUE".equalsIgnoreCase (props.getProperty("VERBOSE"));
				
				
			
				// Both log files are truncated on open rather than appended to.
				writerScambio = new FileWriter(fileScambio);
				writer = new BufferedWriter(writerScambio);
				writerError = new FileWriter(fileErrore);
				writerErr = new BufferedWriter(writerError);
		 
				
				msgLine(writer,"FeTools versione 0.1.0 - Example Soft");
				
				msgLine(writer,String.format("Esecuzione funzione %s", tipoFunzione));
				
				verbose(writer,"TipoFunzione: "+tipoFunzione);
				
				// Function 8 is function 4 without a PIN, so files are zipped unsigned; functions
				// 5 and 6 differ only in whether each file is signed before zipping.
				if("1".equalsIgnoreCase(tipoFunzione)) {
					returnCode = encryptXml(writer, writerErr, propertiesPath,args[1] );
				}else if ("2".equalsIgnoreCase(tipoFunzione)){
					returnCode = sendPec(writer, writerErr, propertiesPath,args[1] );
				}else if ("3".equalsIgnoreCase(tipoFunzione)){
					returnCode = checkPec(writer, writerErr, propertiesPath,args[1] );
				}else if ("4".equalsIgnoreCase(tipoFunzione)){
					returnCode = sendMultiplePec(writer, writerErr, propertiesPath,args[1], args[2]);
				}else if ("5".equalsIgnoreCase(tipoFunzione)){
					returnCode = prepareFile(writer, writerErr, propertiesPath,args[2], true);
				}else if ("6".equalsIgnoreCase(tipoFunzione)){
					returnCode = prepareFile(writer, writerErr, propertiesPath,args[2], false);
				}else if ("7".equalsIgnoreCase(tipoFunzione)){
					returnCode = listCertificates(writer, writerErr, propertiesPath,args[2]);
				}else if ("8".equalsIgnoreCase(tipoFunzione)){
					returnCode = sendMultiplePec(writer, writerErr, propertiesPath,args[1], null);
				}else if ("9".equalsIgnoreCase(tipoFunzione)){
					returnCode = convertXmlXsl(writer, writerErr, propertiesPath,args[1]);
				}else if ("10".equalsIgnoreCase(tipoFunzione)){
					returnCode = validateXml(writer, writerErr, propertiesPath,args[1]);
				}else if ("11".equalsIgnoreCase(tipoFunzione)){
					returnCode = checkPassivePec(writer, writerErr, propertiesPath,args[1] );
				}
			
			}catch (Exception ex) {
				// Missing keys or arguments end up here too; the message goes to both logs if they
				// were opened, and returnCode keeps its -1.
				errorLine(writer,writerErr,ex.getMessage(),ex);
			}finally {
				// Closing the buffered wrapper flushes it and closes the FileWriter beneath it, so
				// the later close on that FileWriter does nothing more.
				if(writer != null) writer.close();
				if(writerScambio != null) writerScambio.close();
				if(writerErr != null) writerErr.close();
				if(writerError != null) writerError.close();
			}
		}
		
		System.out.println("");
		System.out.println("-------------------------------------------");
		if(chiudiPrompt) {
			System.out.println("Chiusura automatica prompt...");
		}else {
			System.out.println("Premere INVIO per terminare...");
		}
		System.out.println("-------------------------------------------");
		// Without CHIUDI_PROMPT the process blocks on one console read before exiting, keeping the
		// window open.
		if(!chiudiPrompt) {
			System.in.read();
		}
		System.exit(returnCode);
	
	}

	/**
	 * Prints to the console only when verbose was set from the VERBOSE property.
	 */
	private static void verbose(Writer writer,String line) {
		if(verbose) {
			System.out.println(line);
		}
	}


	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF maps
	 * negative bytes to 0..255. For byte 0xAF, v is 175, v>>>4 is 10 giving 'A' and v&0x0F is 15
	 * giving 'F', so the result is "AF".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	




	

	
	/**
	 * Lines get an ERROR: prefix and CRLF endings; a given exception has its stack trace printed
	 * to stderr and, as text, written to whichever logs are open.
	 */
	private static void errorLine(BufferedWriter writer, BufferedWriter writerErr, String line, Throwable ex) throws IOException {
		final String outLine = "ERROR: "+line;
		// The file writers are written only when writer is set, the error file only once it is open
		// too. Before the files are opened, errors reach the console only.
		if(writer != null) {
			writer.write(outLine+"\r\n");
			if(writerErr != null) writerErr.write(outLine+"\r\n");
		}
		System.out.println(outLine);
		if(ex!=null) {
			ex.printStackTrace();
			if(writer != null) {
				writer.write(getExceptionString(ex)+"\r\n");
				if(writerErr != null) writerErr.write(getExceptionString(ex)+"\r\n");
			}
		}
	}
	
	
	/**
	 * Renders the full stack trace into a string so it can be written to the log files.
	 */
	private static String getExceptionString(Throwable ex) {
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
	

	/**
	 * Function 1. A missing or non-numeric CERTIFICATE_INDEX makes parseInt throw before any
	 * signing, and manage logs it.
	 */
	private int encryptXml(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password) throws IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, TransformerException {
		
		Properties props = loadProperties(fileProperties);
		String inputFile = props.getProperty("FILE_INPUT");
		String outputFile = props.getProperty("FILE_OUTPUT");
		String libraryPath = props.getProperty("LIBRARY_PATH");
		int certificateIndex = Integer.parseInt(props.getProperty("CERTIFICATE_INDEX"));
		

			if(encryptFile(writer,writerErr,password,inputFile,outputFile,libraryPath,certificateIndex)) {
				return OPERAZIONE_OK;
			}else {
				return OPERAZIONE_KO;
			}
	}

	/**
	 * Returns false instead of throwing, so prepareFile can stop at the first failed file; the
	 * password goes to CryptUtils.sign with the library path and certificate index.
	 */
	private boolean encryptFile(BufferedWriter writer, BufferedWriter writerErr, String password, String inputFile, String outputFile, String libraryPath,int certificateIndex) throws IOException {

		msgLine(writer, "Cifratura del file: "+inputFile);
		msgLine(writer, "Cifratura in corso: "+outputFile);
	    try {	
	    	CryptUtils.sign(inputFile, outputFile, password, libraryPath,certificateIndex);
	    	msgLine(writer,"File cifrato con successo ");
	    	return true;
	    }catch(UnexpectedJCAException ujex) {
			Throwable ex = ujex;
	    	while (ex.getCause() != null) ex = ex.getCause();
	    	
	    	errorLine(writer, writerErr, "Errore cifratura file: "+ex.getMessage(), null);
	    	errorLine(writer, writerErr, "Errore cifratura file (dettaglio)", ujex);	    	
			return false;
		
	    }catch(Exception ex) {
	    	
	    	errorLine(writer, writerErr, "Errore cifratura file: "+ex.getMessage(), null);
	    	errorLine(writer, writerErr, "Errore cifratura file (dettaglio)", ex);
			return false;
	    }

	}
	
	
	/**
	 * Function 11: the same inbox scan, with the results handled by FeCheckPassiveMail.
	 */
	private int checkPassivePec(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password) throws Exception {
		return innerCheckPec(writer, writerErr, fileProperties, password, new FeCheckPassiveMail());
	}
	
	/**
	 * Function 3: the same inbox scan, with the results handled by FeCheckActiveMail.
	 */
	private int checkPec(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password) throws Exception {
		return innerCheckPec(writer, writerErr, fileProperties, password, new FeCheckActiveMail());
	}

	/**
	 * Lists INBOX ids using the settings from getPop3Settings, loads FILE_MAIL as the record of
	 * already handled message ids, and collects the positions, in the listIds result, of messages
	 * from configured senders that are not yet recorded. Those positions go to checkMail with the
	 * same properties path and password; this method returns OK whatever that call returns.
	 */
	private int innerCheckPec(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password, ICheckMail checkMail) throws Exception {
		Properties props = loadProperties(fileProperties);
		

		msgLine(writer, "Lettura mail");
		ChiaveValore[] messages = Mailer.listIds(getPop3Settings(props,password), "INBOX");
		
		String fileMail = props.getProperty("FILE_MAIL");
		Properties mailStatus = loadProperties(fileMail);
		
		// Entries are not trimmed, so a space after a comma becomes part of the text matched
		// against the sender; a missing SENDERS key throws.
		String senders[] =  props.getProperty("SENDERS").split(",");
		
		
		List<Integer> orphans = new ArrayList<>();
		for(int i=0;i<messages.length;i++) {
			ChiaveValore cv = messages[i];
			// The entry's value holds the sender and its key the message id, matching how both are
			// used below.
			String from = (String) cv.getValore();
			for(String s: senders) {
				if(from != null && from.contains(s)) {
					// A message counts as an orphan when its sender contains any SENDERS entry and
					// its id is not yet a key in the FILE_MAIL properties. Its index is added once,
					// however many entries match.
					if(!mailStatus.containsKey(cv.getChiave())) {
						//Non ancora elaborata
						orphans.add(i);
					}
					break;
				}
			}
		}
		msgLine(writer, "Mail non verificate: "+orphans.size());
		msgLine(writer, "--- ORPHANS ---");
		for(int orphan: orphans) {
			 msgLine(writer,orphan+"="+messages[orphan].getChiave());
		}
		msgLine(writer, "--- ORPHANS END ---");
		msgLine(writer, "Verifica esito mail");
		
		checkMail.checkMailResults(writer, writerErr, fileProperties, password, orphans);
		
		
		
		
		return OPERAZIONE_OK;
	}

	/**
	 * Always smtps with TLS; host, port and username come from SERVER, PORT and USERNAME, while
	 * the password comes from the command line.
	 */
	private static MailSettings getSmtpSettings(Properties props, String password) {
		MailSettings settings = new MailSettings();
		settings.setHost(props.getProperty("SERVER"));
		settings.setPort(props.getProperty("PORT"));
		settings.setProtocol("smtps");
		settings.setUseTls(true);
		settings.setUsername(props.getProperty("USERNAME"));
		settings.setPassword(password);
		return settings;
	}
	
	/**
	 * ATTACHMENTS is a semicolon-separated list of paths, each stored under its bare file name, so
	 * for dir1/a.pdf;dir2/a.pdf only dir2/a.pdf remains under key a.pdf.
	 */
	private static MailEnvelop getMailToSend(Properties props) {
		MailEnvelop mail = new MailEnvelop();
		
		mail.setTo(MailEnvelop.splitAddress(props.getProperty("TO")));
		mail.setCc(MailEnvelop.splitAddress(props.getProperty("CC")));
		mail.setBcc(MailEnvelop.splitAddress(props.getProperty("BCC")));
		mail.setFrom(props.getProperty("FROM"));
		mail.setSubject(props.getProperty("SUBJECT"));
		mail.setBody(props.getProperty("BODY"));
		String attachments =  props.getProperty("ATTACHMENTS");
		if(attachments!=null) {
			mail.setAttachments(new HashMap<>());
			String attachs [] = attachments.split(";");
			for(int i=0; i< attachs.length;i++) {
				File file = new File(attachs[i]);
				mail.getAttachments().put(file.getName(), attachs[i]);
			}
		}
		return mail;
	}
	
	/**
	 * Function 2. Send failures are logged and returned as KO, while errors building the settings
	 * or message propagate to manage.
	 */
	private int sendPec(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password) throws IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, TransformerException {
		
		Properties props = loadProperties(fileProperties);
		MailSettings mailSettings = getSmtpSettings(props,password);
		MailEnvelop mail = getMailToSend(props);		
		msgLine(writer, "Invio mail");
		try {
			Mailer.send(mailSettings,mail);
			msgLine(writer,"Mail inoltrata ");
		}catch(Exception ex) {
			errorLine(writer, writerErr, "Errore invio mail",ex);
			return OPERAZIONE_KO;
		}
		
    	
		return OPERAZIONE_OK;
	}
	
	/**
	 * Zips first and sends only if that succeeded; a non-null PIN turns signing on. The mail is
	 * built from the properties alone, so the zip is attached only when its path also appears in
	 * ATTACHMENTS.
	 */
	private int sendMultiplePec(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password, String pin) throws IOException, ParserConfigurationException, SAXException, UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, TransformerException {
		
		int preparationRet = prepareFile(writer, writerErr, fileProperties, pin, (pin!=null));
		if(preparationRet==OPERAZIONE_OK) {
			Properties props = loadProperties(fileProperties);
			MailSettings mailSettings = getSmtpSettings(props,password);
			MailEnvelop mail = getMailToSend(props);		
			msgLine(writer, "Invio mail");
			try {
				Mailer.send(mailSettings,mail);
				msgLine(writer,"Mail inoltrata ");
			}catch(Exception ex) {
				errorLine(writer, writerErr, "Errore invio mail",ex);
				return OPERAZIONE_KO;
			}
			return OPERAZIONE_OK;
		}else {
			return OPERAZIONE_KO;
		}

	}


	/**
	 * Collects every file under FILE_INPUT, descending into all subdirectories, optionally signs
	 * each into a sibling .p7m, and zips the resulting paths into FILE_OUTPUT. For a.xml the zip
	 * receives a.xml.p7m when signing and a.xml otherwise; the first signing failure returns KO
	 * before any zip is written.
	 */
	private int prepareFile(BufferedWriter writer, BufferedWriter writerErr,String fileProperties,String pin, boolean sign) throws IOException {
		try {
			Properties props = loadProperties(fileProperties);
			String dir = props.getProperty("FILE_INPUT");
			String outputFile = props.getProperty("FILE_OUTPUT");
			String libraryPath = props.getProperty("LIBRARY_PATH");
			int certificateIndex = Integer.parseInt(props.getProperty("CERTIFICATE_INDEX"));
			
			
			Collection<File> docs = FileUtils.listFiles(new File(dir),TrueFileFilter.INSTANCE,TrueFileFilter.INSTANCE);
			List<String> outputDocs = new ArrayList<>();
			for(File doc:docs) {
				if(sign) {
					String encryptedDoc = doc.getAbsolutePath()+".p7m";
					if(!encryptFile(writer, writerErr, pin, doc.getAbsolutePath(), encryptedDoc,libraryPath,certificateIndex)) {
						return OPERAZIONE_KO;
					}
					outputDocs.add(encryptedDoc);
				}else {
					outputDocs.add(doc.getAbsolutePath());
				}
			}
			msgLine(writer,"Creazione file zip ("+outputDocs.size()+" files)");
			ZipUtils.zipFiles(outputDocs, outputFile);
			msgLine(writer,"File zip generato con successo");
		}catch(Exception ex) {
			errorLine(writer, writerErr, "Errore produzione file",ex);
			return OPERAZIONE_KO;
		}
		
		return OPERAZIONE_OK;
	}

	/**
	 * Reads the document as UTF-8 and returns it with each placeholder span replaced by the Base64
	 * text of the file it names, the pieces joined in their original order.
	 */
	private static String addAttachments(String docPath) throws IOException {
		String xml = FileUtils.readFileToString(new File(docPath), Charset.forName("UTF-8"));
	    List<String> xmlPieces = new ArrayList<>();
		//1-cerco se esiste il place holder per allegato
		//@attachPlaceholder@../AllegatiTest/stile/base64.txt@endAttachPlaceholder@
	    addXmlPieces(xmlPieces, xml);
	    StringBuilder sb = new StringBuilder();
	    for(String piece:xmlPieces) {
	    	sb.append(piece);
	    }
	    return sb.toString();
	}
	
	private static void addXmlPieces(List<String> xmlPieces, String xml) throws IOException {
		String startTag = "@attachPlaceholder@";
		String endTag = "@endAttachPlaceholder@";
		int start = xml.indexOf(startTag);
		int end = xml.indexOf(endTag);
		if(start>=0 && end >=0) {
			xmlPieces.add(xml.substring(0, start));
			File attachPath = new File(xml.substring(start + startTag.length(), end));
			if(attachPath.exists()) {
				xmlPieces.add(toBase64(attachPath));
			}
			addXmlPieces(xmlPieces,xml.substring(end+endTag.length() ));
		}else {
			xmlPieces.add(xml);
		}
	}

	/**
	 * Function 7: logs each certificate as [index] - text and writes one per line to FILE_OUTPUT.
	 */
	private int listCertificates(BufferedWriter writer, BufferedWriter writerErr,String fileProperties, String pin) throws IOException {
		try {
			Properties props = loadProperties(fileProperties);
			String outputFile = props.getProperty("FILE_OUTPUT");
			String libraryPath = props.getProperty("LIBRARY_PATH");
			msgLine(writer, "Lista certificati");
			List<String> certs = CryptUtils.listCertificates(pin,libraryPath);
			
			BufferedWriter fileWriter = null;
			try {
				fileWriter = new BufferedWriter(new FileWriter(outputFile));
				int idx = 0;
				for(String cert:certs) {
					msgLine(writer, "["+idx+"] - "+cert);
					fileWriter.write(cert);
					idx++;
					// idx is already incremented, so the line break is written between entries but
					// not after the last one.
					if(idx < certs.size()) {
						fileWriter.newLine();
					}
				}
			} catch (Exception e) {
				errorLine(writer, writerErr, "Errore scrittura file",e);
				return OPERAZIONE_KO;
			}finally {
				// Close errors are ignored so they cannot replace the method's result.
				try {
					fileWriter.close();
				} catch (Exception e) {
				}		
			}
			msgLine(writer, "Fine lista certificati");
			return OPERAZIONE_OK;
		}catch(Exception ex) {
			errorLine(writer, writerErr, "Errore produzione file",ex);
			return OPERAZIONE_KO;
		}
	}
	

    /**
     * Encodes the whole file as a single Base64 line; the Base64 alphabet is pure ASCII, so
     * decoding it as US-ASCII loses nothing.
     */
    private static String toBase64(File filepath) throws IOException{
        byte[] bytes = Base64.getEncoder().encode(Files.readAllBytes(filepath.toPath()));
        return new String(bytes, Charset.forName("US-ASCII"));
    }
	
    /**
     * Function 9: applies the XSL file given on the command line to FILE_INPUT and writes the
     * result to FILE_OUTPUT.
     */
    private int convertXmlXsl(BufferedWriter writer, BufferedWriter writerErr,String fileProperties, String fileXsl) throws IOException {
		try {
			Properties props = loadProperties(fileProperties);
			String inputFile = props.getProperty("FILE_INPUT");
			String outputFile = props.getProperty("FILE_OUTPUT");
			msgLine(writer, "Conversione file xml '"+inputFile+"'");
			
			XslUtils.xsl(inputFile, outputFile, fileXsl);
			
			msgLine(writer, "Conversione eseguita con successo");
			return OPERAZIONE_OK;
		}catch(Exception ex) {
			errorLine(writer, writerErr, "Errore produzione file",ex);
			return OPERAZIONE_KO;
		}
    }
    
    
    /**
     * Function 10: returns OK even when validation reports errors; only an exception gives KO. The
     * collected messages are written to FILE_OUTPUT, replacing its earlier content.
     */
    private int validateXml(BufferedWriter writer, BufferedWriter writerErr,String fileProperties, String fileXsd) {
		try {
			Properties props = loadProperties(fileProperties);
			String inputFile = props.getProperty("FILE_INPUT");
			String outputFile = props.getProperty("FILE_OUTPUT");
			msgLine(writer, "Validazione file xml '"+inputFile+"'");
			
			List<String> errors = new ArrayList<>();
			boolean esito =XmlUtils.getInstance().validateAgainstXSD(inputFile, fileXsd, errors);
			writeErrors(outputFile, errors);
			
			if(esito) {
				msgLine(writer, "Validazione  eseguita con successo");
			}else {
				msgLine(writer, "La validazione si è conclusa con errori");
			}	
			
			return OPERAZIONE_OK;
		}catch(Exception ex) {
			return OPERAZIONE_KO;
		}
    }

	/**
	 * Messages are written back to back with no separator added; an empty list leaves an empty
	 * file.
	 */
	private static void writeErrors(String outputFile, List<String> errors) throws IOException {
		FileWriter fileWriter = null;
		
		try {
			fileWriter = new FileWriter(outputFile,false);
			for(String error:errors) {
				fileWriter.append(error);
			}
		}finally {
			fileWriter.close();
		}

	}

    
    
}
