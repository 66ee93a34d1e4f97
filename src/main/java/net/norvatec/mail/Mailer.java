/*
 * Reads mail from a store into memory and sends mail over SMTP, with every method static and no
 * shared state beyond the logger. Each reading method opens its own store through openStore, opens
 * the folder read-only, picks messages with listMessages, builds its result and then closes the
 * folder and then the store. fetch turns each message into a MailEnvelop through createEnvelop,
 * where writeEnvelope copies the headers and writePart walks the MIME tree to fill the body and
 * attachments. send does the reverse: it builds a multipart message from a MailEnvelop and hands
 * it to an authenticated SMTPSSLTransport.
 */
package net.norvatec.mail;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPSSLTransport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import net.norvatec.model.ChiaveValore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mailer {
	
	private static Logger logger = LoggerFactory.getLogger(Mailer.class);
	
    public static Message[] check(MailSettings settings, String folder) throws Exception {
    	return check(settings, folder, -1, -1);
    }
    
    public static ChiaveValore[] listIds(MailSettings settings, String folder) throws Exception{
    	return listIds(settings, folder, -1,-1);
    }
    
    /**
     * Pairs each selected message's first Message-ID header with its sender string joined by
     * fetchFrom. The array keeps the folder's order, and either value may be null.
     */
    public static ChiaveValore[] listIds(MailSettings settings,String folder, int start, int end) throws Exception{
        Store store = openStore(settings, folder);

    	//Create folder object and open the folder 
        Folder emailFolder = store.getFolder(folder);
        emailFolder.open(Folder.READ_ONLY);
        // Passing null skips the index filter, so only start and end choose the messages.
        Message messages[] = listMessages(start, end, emailFolder,null);
 
        ChiaveValore[] ids = new ChiaveValore[messages.length];
        logger.debug("messages.length---" + messages.length);
        int i=0;
        for (Message message : messages) {
        	ids[i] = new ChiaveValore(fetchMessageId(messages[i]),fetchFrom(messages[i]));
        	if (logger.isDebugEnabled()) {
	            logger.debug("---------------------------------");
	            logger.debug("Email Number " + (i + 1));
	            logger.debug("ID: " + messages[i]);
	            logger.debug("Subject: " + message.getSubject());
	            logger.debug("From: " + InternetAddress.toString(message.getFrom()));
	            // Inside the debug block this reads every message's full content from the server,
	            // which costs time only when debug logging is on.
	            logger.debug("Text: " + message.getContent().toString());
        	}
        	i++;
        }
 
        //close the folder and store objects
        emailFolder.close(false);
        store.close();
        return ids;
    }
    
	/**
	 * When start>0, Folder message numbers start to end are taken inclusively and 1-based, so 3
	 * and 5 give three messages, and mailToCheck is ignored. Otherwise all messages are loaded,
	 * and a non-null mailToCheck picks entries by zero-based array index. For example, [0, 2]
	 * returns the first and third messages, and an index at or beyond the count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Message[] listMessages(int start, int end, Folder emailFolder, List<Integer> mailToCheck) throws MessagingException {
		Message[] messages = null;
		if(start>0){
			messages = emailFolder.getMessages(start,end);
		}else{
			messages = emailFolder.getMessages();
			if(mailToCheck!=null){
				Message[] checkMessages = new Message[mailToCheck.size()];
				for (int i = 0 ; i < mailToCheck.size(); i++)
					checkMessages[i] = messages[mailToCheck.get(i)];
				return checkMessages;
			}
		}
		return messages;
	}
	
	/**
	 * The caller owns the connected store and must close it. The host goes under the pop3 key, but
	 * the port key is built from the store protocol: store "pop3s" with port 995 gives
	 * mail.pop3s.port. connect also passes the host and credentials directly.
	 */
	public static Store openStore(MailSettings settings,
			String folder) throws Exception {
		Properties properties = new Properties();

    	properties.put("mail.pop3.host", settings.getHost());
        properties.put("mail." + settings.getStore() + ".port", settings.getPort());
        // TLS sets STARTTLS for the pop3 protocol and host trust for pop3s. Which one applies
        // depends on the store protocol in use.
        if(settings.isUseTls()){
        	properties.put("mail.pop3.starttls.enable", "true");
        	properties.put("mail.pop3s.ssl.trust", settings.getHost());
        }
        //create the POP3 store object and connect with the pop server
        Session emailSession = Session.getInstance(properties);
        Store store = emailSession.getStore(settings.getStore());
        
        store.connect(settings.getHost(), settings.getUsername(), settings.getPassword());
		return store;
	}

    /**
     * start and end follow the listMessages rules. Every message returned has been copied, so the
     * caller can still read it after this method has closed the store.
     */
    public static Message[] check(MailSettings settings, String folder,
			int start, int end) throws Exception {
        Store store = openStore(settings, folder);
        
    	//Create folder object and open the folder 
        Folder emailFolder = store.getFolder(folder);
        emailFolder.open(Folder.READ_ONLY);
        Message messages[] = listMessages(start, end, emailFolder,null);

        if(logger.isDebugEnabled()){ 
	        logger.debug("messages.length---" + messages.length);
	        int i = 0;
	        for (Message message : messages) {
	            logger.debug("---------------------------------");
	            logger.debug("Email Number " + (i + 1));
	            logger.debug("Subject: " + message.getSubject());
	            logger.debug("From: " + InternetAddress.toString(message.getFrom()));
	            logger.debug("Text: " + message.getContent().toString());
	            i++;
	        }
        }
        
        // Copies keep the messages readable once the folder and store are closed.
        for (int i = 0; i < messages.length; i++)
        	messages[i] = new MimeMessage((MimeMessage) messages[i]);

        //close the folder and store objects
        emailFolder.close(false);
        store.close();
        return messages;
    }
    
    /**
     * The envelopes keep the order of the selected messages. mailToCheck takes effect only when
     * start<=0.
     */
    public static MailEnvelop[] fetch(MailSettings settings,String folder, int start, int end, List<Integer> mailToCheck) throws Exception{
        Store store = openStore(settings, folder);
        
    	//Create folder object and open the folder 
        Folder emailFolder = store.getFolder(folder);
        emailFolder.open(Folder.READ_ONLY);
        Message messages[] = listMessages(start, end, emailFolder,mailToCheck);        
        
        MailEnvelop[] envelops= new MailEnvelop[messages.length];
        logger.info("messages.length---" + messages.length);
        for (int i=0; i < messages.length; i++) {
            // Envelopes are built before the folder closes, because writePart reads each part's
            // content through the open folder.
            envelops[i] = createEnvelop(messages[i]);
        }
        
        //close the folder and store objects
        emailFolder.close(false);
        store.close();        
        return envelops;
    }

    public static MailEnvelop createEnvelop(Message message) throws Exception {
    	MailEnvelop envelop = new MailEnvelop();
    	writePart(envelop,message);
    	return envelop;
    }

	/**
	 * Fills one envelope by depth-first recursion. A Message first gets its headers copied, and
	 * then the branch is chosen by MIME type. Multiparts recurse in part order, so every
	 * text/plain part and every attachment in the tree ends up in the same envelope.
	 */
	public static  void writePart(MailEnvelop envelop, Part p) throws Exception {
    	if(p instanceof Message)
    	    writeEnvelope(envelop,(Message)p);
        
        logger.debug("----------------------------");
        logger.debug("CONTENT-TYPE: " + p.getContentType());
        
        //check if the content is plain text
        if (p.isMimeType("text/plain")) {
        	logger.debug("This is plain text");
        	logger.debug("---------------------------");
        	logger.debug((String) p.getContent());
        	// Each text/plain part overwrites the body, so in a multipart with several plain parts
        	// the last one visited wins.
        	envelop.setBody((String) p.getContent()); 
        } 
        //check if the content has attachment
        else if (p.isMimeType("multipart/*")) {
        	logger.debug("This is a Multipart");
        	logger.debug("---------------------------");
        	Multipart mp = (Multipart) p.getContent();
        	int count = mp.getCount();
        	for (int i = 0; i < count; i++)
        		writePart(envelop,mp.getBodyPart(i));
        } 
        //check if the content is a nested message
        else if (p.isMimeType("message/rfc822")) {
        	logger.debug("This is a Nested Message");
        	logger.debug("---------------------------");
        	// The nested message is read as a plain part, so its parts are collected while the
        	// outer subject, id, sender and recipients stay.
        	writePart(envelop,new MimeBodyPart(p.getInputStream()));
        }
        //inline jpeg images are skipped
        else if (p.isMimeType("image/jpeg") && Part.INLINE.equalsIgnoreCase(p.getDisposition())) {
        } else if (p.getContentType().contains("image/")) {
        	// Any content type containing "image/" lands here, including inline images that are
        	// not jpeg and jpeg images without an inline disposition.
        	logger.debug("content type" + p.getContentType());
        	ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(  
                new BufferedOutputStream(output));
        	InputStream input = (InputStream) p
        	.getContent();
        	byte[] buffer = new byte[1024];
        	int bytesRead;
        	while ((bytesRead = input.read(buffer)) != -1) {
        		dos.write(buffer, 0, bytesRead);
        	}
        	// The flush moves the bytes still held in BufferedOutputStream into the
        	// ByteArrayOutputStream before that stream is stored. Without it, the tail of the
        	// image could be missing.
        	dos.flush();
        	// Attachments are keyed by decoded file name, so a later part with the same name
        	// replaces an earlier one. A part without a file name is not kept.
        	if (p.getFileName() != null)
        		envelop.getAttachments().put(decodedFileName(p),output);
        } else {
        	// Other types, such as text/html, arrive here. String content is only logged and never
        	// stored, so an HTML body does not reach the envelope.
        	Object o = p.getContent();
        	if (o instanceof String) {
        		logger.debug("This is a string");
        		logger.debug("---------------------------");
        		logger.debug((String) o);
        	} else if (o instanceof InputStream) {
        		logger.debug("This is just an input stream");
        		logger.debug("---------------------------");
        		InputStream is = null;
        		try {
        			is = (InputStream) o;
        			
                	ByteArrayOutputStream output = new ByteArrayOutputStream();
        			// Read the stream ...
                    int c;
        			while ((c = is.read()) != -1) {
        				// Write byte ...
        				output.write(c);
        				logger.debug(String.valueOf(c));
        			}
                	// Without a file name the stream is still read in full but then dropped. A
                	// named part is stored under its decoded name and replaces any earlier entry
                	// with that name.
                	if (p.getFileName() != null)
                		envelop.getAttachments().put(decodedFileName(p),output);
        		} finally {
        			// The stream is closed in finally, so it is released even when reading throws.
        			is.close();
        		}
        		
        		
        	} else {
        		logger.debug("This is an unknown type");
        		logger.debug("---------------------------");
        		logger.debug(o.toString());
        	}
        }
    }

	/**
	 * MimeUtility.decodeText turns RFC 2047 encoded words into plain text. NFC normalization then
	 * makes a composed and a decomposed spelling give the same key; for example, "e" followed by a
	 * combining accent becomes the single character "é".
	 */
	private static String decodedFileName(Part p)
			throws UnsupportedEncodingException, MessagingException {
		String attachmentName = p.getFileName();
    	String decodedAttachmentName = MimeUtility.decodeText(attachmentName);
    	decodedAttachmentName = Normalizer.normalize(decodedAttachmentName, Normalizer.Form.NFC);
		return decodedAttachmentName;
	}

	/**
	 * A null subject leaves any earlier subject in place. Recipients are appended to the
	 * envelope's existing lists, so calling this twice on one envelope lists each address twice.
	 */
	public static void writeEnvelope(MailEnvelop envelop, Message m) throws Exception {
		logger.debug("This is the message envelope");
		logger.debug("---------------------------");
		
		if (m.getSubject() != null) {
			envelop.setSubject(m.getSubject());
			logger.debug("SUBJECT: " + m.getSubject());

		}
		envelop.setId(fetchMessageId(m));

		// FROM
		envelop.setFrom(fetchFrom(m));

		Address[] a;
			
		// TO
		if ((a = m.getRecipients(Message.RecipientType.TO)) != null) {
			for (int j = 0; j < a.length; j++){
				envelop.getTo().add(a[j].toString());
				logger.debug("TO: " + a[j].toString());
			}
		}

		// CC
		if ((a = m.getRecipients(Message.RecipientType.CC)) != null) {
			for (int j = 0; j < a.length; j++){
				envelop.getCc().add(a[j].toString());
				logger.debug("CC: " + a[j].toString());
			}
		}
		
		// BCC
		if ((a = m.getRecipients(Message.RecipientType.BCC)) != null) {
			for (int j = 0; j < a.length; j++){
				envelop.getBcc().add(a[j].toString());
				logger.debug("BCC: " + a[j].toString());
			}
		}
	}

	/**
	 * Joins every From address with ";", with no trailing separator, so senders A and B give
	 * "A;B". It returns null when the message has no From header.
	 */
	public static String fetchFrom(Message m) throws MessagingException {
		Address[] a;

		if ((a = m.getFrom()) != null) {
			StringBuilder from = new StringBuilder();
			for (int j = 0; j < a.length; j++){
				logger.debug("FROM: " + a[j].toString());
				from.append(a[j].toString());
				if(j< a.length-1)
					from.append(";");
			}
			return from.toString();
		}
		return null;
	}

	/**
	 * Only the first Message-ID value is used. Without the header the result is null.
	 */
	public static String fetchMessageId(Message msg) throws MessagingException  {
	    String[] idHeaders = msg.getHeader("Message-ID");
	    if(idHeaders!=null && idHeaders.length>0)
	    	return idHeaders[0];
	    return null;
	}
	
	/**
	 * Builds the outgoing message from the envelope and sends it. Any failure is logged and then
	 * rethrown to the caller.
	 */
	public static void send(MailSettings mailSettings, MailEnvelop mail) throws Exception {
		Properties props = new Properties();
		props.put("mail.transport.protocol", mailSettings.getProtocol());
		props.put("mail.smtps.host", mailSettings.getHost());
		props.put("mail.smtps.port", mailSettings.getPort());
		props.put("mail.smtps.auth", "true");

		// The Authenticator gives the session the same credentials that are passed to connect
		// further down.
		Session session = Session.getInstance(props, new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mailSettings.getUsername(), mailSettings.getPassword());
            }
        });

		MimeMessage messaggioEmail = new MimeMessage(session);
		try {
			messaggioEmail.setFrom(new InternetAddress(mail.getFrom()));
			
			messaggioEmail.setSubject(mail.getSubject());

			BodyPart body = new MimeBodyPart();
			body.setText(mail.getBody());
			
			// The body text becomes the first part of the multipart. Attachments are added after
			// it.
			Multipart content= new MimeMultipart();
			content.addBodyPart(body);
			messaggioEmail.setContent(content);
			
			addRecipient(messaggioEmail, Message.RecipientType.TO, mail.getTo());
			addRecipient(messaggioEmail, Message.RecipientType.CC, mail.getCc());
			addRecipient(messaggioEmail, Message.RecipientType.BCC, mail.getBcc());
			
			addAttachments(content,mail.getAttachments());

			// saveChanges updates the MIME headers to match the content and recipients set above
			// before the message is copied into an SMTPMessage.
			messaggioEmail.saveChanges();
			
			SMTPMessage  mex = new SMTPMessage (messaggioEmail);

			// The protocol must name a transport that is an SMTPSSLTransport, such as smtps.
			// Otherwise the cast throws ClassCastException.
			SMTPSSLTransport transport = (SMTPSSLTransport) session.getTransport(mailSettings.getProtocol());
			transport.setStartTLS(true);
			transport.connect(mailSettings.getHost(), mailSettings.getUsername(), mailSettings.getPassword());

			transport.sendMessage(mex, mex.getAllRecipients());
			transport.close();  
			
		} catch (Exception e) {
			logger.error("Errore invio mail",e);
			throw e;
		}
	}

	/**
	 * Only String values are attached: each one is read as a file path, and its map key becomes
	 * the attachment's name. Any other value type is skipped, including the ByteArrayOutputStream
	 * values that writePart stores, so an envelope that is fetched and then sent goes out without
	 * its attachments.
	 */
	private static void addAttachments(Multipart content, HashMap<String, Object> attachs) throws Exception {
		for (Iterator<String> iterator = attachs.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			MimeBodyPart messageBodyPart = new MimeBodyPart(); 
			Object obj = attachs.get(key);
			if (obj instanceof String){
				String filename = (String) obj;
				DataSource source = new FileDataSource(filename);  
				messageBodyPart.setDataHandler(new DataHandler(source));  
				messageBodyPart.setFileName(key);  
				content.addBodyPart(messageBodyPart);
			}
		}
	}

	/**
	 * A null list adds nothing. Each string is parsed by the InternetAddress constructor, and a
	 * malformed address throws before any later entries are added.
	 */
	public  static void addRecipient(MimeMessage mailMessage, Message.RecipientType type, List<String> sendTo)
			throws MessagingException {
		if(sendTo!=null) {
			for (String sendingTo : sendTo) {
				InternetAddress toAddress = new InternetAddress(sendingTo);
				mailMessage.addRecipient(type, toAddress);
			}    
		}
	}

}
