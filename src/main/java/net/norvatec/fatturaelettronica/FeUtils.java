/*
 * Reads an outcome XML document, given as a string or as a file, into an Esito. Both public
 * overloads load a DOM through the XmlUtils singleton and hand it to the private reader, which
 * copies single text fields from the root element, the archive reference file name when present,
 * and the error list when ListaErrori exists. The index is stored unchanged so the caller can tie
 * each result back to its source message.
 */
package net.norvatec.fatturaelettronica;

import java.io.File;
import java.util.List;

import net.norvatec.model.Errore;
import net.norvatec.model.Esito;
import net.norvatec.utils.XmlUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeUtils {

	private static Logger logger = LoggerFactory.getLogger(FeUtils.class);

	public static Esito readEsito(int index, String xml) throws Exception {
		
		System.out.println(">>> from String");
		XmlUtils xmlUtils = XmlUtils.getInstance();
		Document doc = xmlUtils.loadXml(xml);
		return readEsito(index, doc);
	}

	public static Esito readEsito(int index, File xmlFile) throws Exception {
		System.out.println(">>> "+xmlFile.getAbsolutePath());
		XmlUtils xmlUtils = XmlUtils.getInstance();
		Document doc = xmlUtils.loadDoc(xmlFile.getAbsolutePath());
		return readEsito(index, doc);
	}
	
	/**
	 * setErrori and setRiferimentoArchivio are called only when their elements exist, so otherwise
	 * those fields keep whatever Esito starts with.
	 */
	private static Esito readEsito(int index, Document doc) throws Exception {
		Esito esito = new Esito();
		
		XmlUtils xmlUtils = XmlUtils.getInstance();
		logger.debug("--- VERIFICA MAIL ---");
		Element root = doc.getDocumentElement();

		esito.setIndexEsito(index);
		esito.setIdentificativoSdI(xmlUtils.readSingleString(root, "IdentificativoSdI"));

		esito.setNomeFile(xmlUtils.readSingleString(root, "NomeFile"));
		
		
		esito.setHash(xmlUtils.readSingleString(root, "Hash"));

		esito.setDataOraRicezione(xmlUtils.readSingleString(root, "DataOraRicezione"));

		esito.setDataMessaADisposizione(xmlUtils.readSingleString(root, "DataMessaADisposizione"));

		esito.setDescrizione(xmlUtils.readSingleString(root, "Descrizione"));

		// NomeFile is read twice: once under the root for the file itself and once under
		// RiferimentoArchivio for the archive reference.
		Element rifArchivio = (Element) xmlUtils.readSingleNode(root, "RiferimentoArchivio");
		if(rifArchivio!=null) {
			esito.setRiferimentoArchivio(xmlUtils.readSingleString(rifArchivio, "NomeFile"));
		}


		if (logger.isDebugEnabled()) {
			logger.debug(esito.getIdentificativoSdI());
			logger.debug(esito.getNomeFile());
			logger.debug(esito.getHash());
			logger.debug(esito.getDataOraRicezione());
			logger.debug(esito.getDataMessaADisposizione());
			logger.debug(esito.getDescrizione());
		}

		Node node = xmlUtils.readSingleNode(root, "ListaErrori");
		if (node != null) {
			// The double cast through a raw List changes the element type without a runtime check.
			List<Errore> errori = (List<Errore>) (List) xmlUtils.readList((Element) node, "Errore", Errore.class);
			esito.setErrori(errori);
		}
		logger.debug("--- FINE VERIFICA MAIL ---");
		return esito;
	}

}
