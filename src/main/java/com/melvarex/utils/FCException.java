package com.melvarex.utils;

/**
 * Checked exception whose text lives in m_sDescription. getMessage() stays null because no message
 * is passed to Exception.
 */
public class FCException extends Exception {

	private static final long serialVersionUID = 5270802832840867037L;

	/**
	 * The error description.
	 */
	public String m_sDescription;
	
	/**
	 * Constructs a new FCException with a description.
	 * @param a_sDescription	The error description.
	 */
	public FCException(String a_sDescription) {
		m_sDescription = a_sDescription;
	}
}
