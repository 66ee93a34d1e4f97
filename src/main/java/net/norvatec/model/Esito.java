/*
 * Carries the result of handling one file as plain data, with accessors that only store and return
 * values. Nothing here parses, formats or validates them, and date-time values are kept as strings
 * in whatever form the caller supplies.
 */
package net.norvatec.model;

import java.util.List;

public class Esito {
	
	/**
	 * A primitive int, so it reads 0 when never set, while the String fields read null.
	 */
	private int indexEsito;
	private String identificativoSdI;
	private String nomeFile;
	private String hash;
	private String dataOraRicezione;
	private String dataMessaADisposizione;
	private String descrizione;
	private String riferimentoArchivio;
	
	/**
	 * The setter stores the given list reference and the getter hands the same reference back, so
	 * changes through either side are seen by both; it stays null until set.
	 */
	private List<Errore> errori;
	
	public String getIdentificativoSdI() {
		return identificativoSdI;
	}
	public void setIdentificativoSdI(String identificativoSdI) {
		this.identificativoSdI = identificativoSdI;
	}
	public String getNomeFile() {
		return nomeFile;
	}
	public void setNomeFile(String nomeFile) {
		this.nomeFile = nomeFile;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public String getDataOraRicezione() {
		return dataOraRicezione;
	}
	public void setDataOraRicezione(String dataOraRicezione) {
		this.dataOraRicezione = dataOraRicezione;
	}
	public String getDataMessaADisposizione() {
		return dataMessaADisposizione;
	}
	public void setDataMessaADisposizione(String dataMessaADisposizione) {
		this.dataMessaADisposizione = dataMessaADisposizione;
	}
	public String getDescrizione() {
		return descrizione;
	}
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	public String getRiferimentoArchivio() {
		return riferimentoArchivio;
	}
	public void setRiferimentoArchivio(String riferimentoArchivio) {
		this.riferimentoArchivio = riferimentoArchivio;
	}
	public List<Errore> getErrori() {
		return errori;
	}
	public void setErrori(List<Errore> errori) {
		this.errori = errori;
	}
	public int getIndexEsito() {
		return indexEsito;
	}
	public void setIndexEsito(int indexEsito) {
		this.indexEsito = indexEsito;
	}

}
