package net.norvatec.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A mail to send or a mail read from a folder. Attachments map a file name to a file path (to send)
 * or to a ByteArrayOutputStream (read).
 */
public class MailEnvelop {

	private String id;
	private String subject;
	private String from;
	private String body;
	private List<String> to = new ArrayList<>();
	private List<String> cc = new ArrayList<>();
	private List<String> bcc = new ArrayList<>();
	private HashMap<String, Object> attachments = new HashMap<>();

	/**
	 * The addresses of a ';'-separated list; an empty list for a null one.
	 */
	public static List<String> splitAddress(String addresses) {
		List<String> list = new ArrayList<>();
		if (addresses != null) {
			for (String address : addresses.split(";")) {
				if (!address.trim().isEmpty()) {
					list.add(address.trim());
				}
			}
		}
		return list;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public List<String> getTo() {
		return to;
	}
	public void setTo(List<String> to) {
		this.to = to;
	}
	public List<String> getCc() {
		return cc;
	}
	public void setCc(List<String> cc) {
		this.cc = cc;
	}
	public List<String> getBcc() {
		return bcc;
	}
	public void setBcc(List<String> bcc) {
		this.bcc = bcc;
	}
	public HashMap<String, Object> getAttachments() {
		return attachments;
	}
	public void setAttachments(HashMap<String, Object> attachments) {
		this.attachments = attachments;
	}

}
