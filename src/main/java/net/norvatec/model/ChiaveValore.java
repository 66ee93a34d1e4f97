/*
 * Pairs a String key with a value of any type; the no-argument constructor leaves both null until
 * the setters fill them.
 */
package net.norvatec.model;

public class ChiaveValore {
	
	private String chiave;
	private Object valore;
	
	public ChiaveValore(String chiave, Object valore) {
		this.chiave = chiave;
		this.valore = valore;
	}
	
	public ChiaveValore() {
		// DEFAULT CONSTRUCTOR
	}
	
	public String getChiave() {
		return chiave;
	}
	public void setChiave(String chiave) {
		this.chiave = chiave;
	}
	public Object getValore() {
		return valore;
	}
	public void setValore(Object valore) {
		this.valore = valore;
	}

}
