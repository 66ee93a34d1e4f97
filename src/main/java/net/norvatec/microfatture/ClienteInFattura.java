package net.norvatec.microfatture;

/**
 * The customer of a Fattura.
 */
public class ClienteInFattura {

}
