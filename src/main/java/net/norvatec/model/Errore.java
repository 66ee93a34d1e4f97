package net.norvatec.model;

/**
 * One ListaErrori/Errore of an SdI outcome. XmlUtils.readList fills it by child element name.
 */
public class Errore {

	private String codice;
	private String descrizione;
	private String suggerimento;

	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public String getDescrizione() {
		return descrizione;
	}
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	public String getSuggerimento() {
		return suggerimento;
	}
	public void setSuggerimento(String suggerimento) {
		this.suggerimento = suggerimento;
	}

}
