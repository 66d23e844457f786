/*
 * Checked exception carrying, as its cause, the failure a DAO met.
 */
package it.dorralia.ardomotica.persistenza;

public class DAOException extends Exception {

	public DAOException(Exception causa) {
		super(causa);
	}
}
