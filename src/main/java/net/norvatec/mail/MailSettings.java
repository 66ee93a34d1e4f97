/*
 * Holds the host, port, store, protocol, TLS flag and account of one mail connection as plain
 * get/set pairs with no checks, so every field stays null, or false for useTls, until it is set.
 */
package net.norvatec.mail;

/**
 * Server and account of a mail connection. The port stays a string, as read from the properties.
 */
public class MailSettings {

	private String host;
	/**
	 * Kept as text and never parsed here, so a non-numeric value passes through unnoticed until
	 * something turns it into a number.
	 */
	private String port;
	private String store;
	private String protocol;
	private boolean useTls;
	private String username;
	private String password;

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public boolean isUseTls() {
		return useTls;
	}
	public void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

}
