/*
 * Holds one invoice line item as text properties behind getter and setter pairs with no logic
 * between them. Every value, quantities and prices included, is a String, so nothing here parses,
 * rounds or range-checks it, and null means the value was never set. Only the first eight getters
 * carry XmlElement annotations, which fix capitalised element names for JAXB binding.
 */
package net.norvatec.microfatture;

import javax.xml.bind.annotation.XmlElement;

public class ArticoliInFattura {

	private String id;
	private String nome;
	private String descrizione;
	private String descrittivo;
	/**
	 * Quantity, unit, currency and price stay unparsed text, so code that computes totals must
	 * convert them itself and cope with null or malformed values.
	 */
	private String quantita;
	private String misura;
	private String valuta;
	private String prezzo;
	/**
	 * The percentage and the separate discount value are independent strings; nothing keeps them
	 * consistent with each other or with the price.
	 */
	private String scontoPercentuale;
	private String sconto;
	private String iva;
	private String ivato;
	private String codiceIva;
	private String dicituraIva;
	/**
	 * These flags are stored as text rather than booleans, so the values meaning yes or no are
	 * left to callers.
	 */
	private String noContributi;
	private String noRitenuta;
	private String noRitenutaEnasarco;
	private String scaricaMagazzino;
	private String natura;
	private String esigibilitaIva;
	private String tipoSpesa;
	private String flagTipoSpesa;
	
	
	/**
	 * The annotation sits on the getter, so JAXB takes the element name Nome from here and uses
	 * the matching setter when reading.
	 */
	@XmlElement(name="Nome")
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	
	@XmlElement(name="Id")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	@XmlElement(name="Descrizione")
	public String getDescrizione() {
		return descrizione;
	}
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	
	
	@XmlElement(name="Descrittivo")
	public String getDescrittivo() {
		return descrittivo;
	}
	public void setDescrittivo(String descrittivo) {
		this.descrittivo = descrittivo;
	}
	
	
	@XmlElement(name="Quantita")
	public String getQuantita() {
		return quantita;
	}
	public void setQuantita(String quantita) {
		this.quantita = quantita;
	}
	
	
	@XmlElement(name="Misura")
	public String getMisura() {
		return misura;
	}
	public void setMisura(String misura) {
		this.misura = misura;
	}
	
	
	@XmlElement(name="Valuta")
	public String getValuta() {
		return valuta;
	}
	public void setValuta(String valuta) {
		this.valuta = valuta;
	}
	
	
	@XmlElement(name="Prezzo")
	public String getPrezzo() {
		return prezzo;
	}
	public void setPrezzo(String prezzo) {
		this.prezzo = prezzo;
	}
	
	
	@XmlElement(name="ScontoPercentuale")
	public String getScontoPercentuale() {
		return scontoPercentuale;
	}
	public void setScontoPercentuale(String scontoPercentuale) {
		this.scontoPercentuale = scontoPercentuale;
	}
	/**
	 * From here on the getters carry no XmlElement annotation, so any element name they bind to is
	 * not set by this class.
	 */
	public String getSconto() {
		return sconto;
	}
	public void setSconto(String sconto) {
		this.sconto = sconto;
	}
	public String getIva() {
		return iva;
	}
	public void setIva(String iva) {
		this.iva = iva;
	}
	public String getIvato() {
		return ivato;
	}
	public void setIvato(String ivato) {
		this.ivato = ivato;
	}
	public String getCodiceIva() {
		return codiceIva;
	}
	public void setCodiceIva(String codiceIva) {
		this.codiceIva = codiceIva;
	}
	public String getDicituraIva() {
		return dicituraIva;
	}
	public void setDicituraIva(String dicituraIva) {
		this.dicituraIva = dicituraIva;
	}
	public String getNoContributi() {
		return noContributi;
	}
	public void setNoContributi(String noContributi) {
		this.noContributi = noContributi;
	}
	public String getNoRitenuta() {
		return noRitenuta;
	}
	public void setNoRitenuta(String noRitenuta) {
		this.noRitenuta = noRitenuta;
	}
	public String getNoRitenutaEnasarco() {
		return noRitenutaEnasarco;
	}
	public void setNoRitenutaEnasarco(String noRitenutaEnasarco) {
		this.noRitenutaEnasarco = noRitenutaEnasarco;
	}
	public String getScaricaMagazzino() {
		return scaricaMagazzino;
	}
	public void setScaricaMagazzino(String scaricaMagazzino) {
		this.scaricaMagazzino = scaricaMagazzino;
	}
	public String getNatura() {
		return natura;
	}
	public void setNatura(String natura) {
		this.natura = natura;
	}
	public String getEsigibilitaIva() {
		return esigibilitaIva;
	}
	public void setEsigibilitaIva(String esigibilitaIva) {
		this.esigibilitaIva = esigibilitaIva;
	}
	public String getTipoSpesa() {
		return tipoSpesa;
	}
	public void setTipoSpesa(String tipoSpesa) {
		this.tipoSpesa = tipoSpesa;
	}
	public String getFlagTipoSpesa() {
		return flagTipoSpesa;
	}
	public void setFlagTipoSpesa(String flagTipoSpesa) {
		this.flagTipoSpesa = flagTipoSpesa;
	}

}
