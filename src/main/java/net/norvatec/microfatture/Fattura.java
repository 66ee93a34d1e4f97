/*
 * Holds an invoice's customer as one ClienteInFattura reference with plain accessors.
 */
package net.norvatec.microfatture;

public class Fattura {
	
	private ClienteInFattura cliente;

	public ClienteInFattura getCliente() {
		return cliente;
	}

	public void setCliente(ClienteInFattura cliente) {
		this.cliente = cliente;
	}

}
