package com.melvarex.mozzo;

/**
 * Abstract description of a bitmap comparator.
 * 
 */
public abstract class MozzoBitmapPredicate {

	/**
	 * Both fields are filled by setParameters, and their meaning is up to each subclass.
	 */
	protected int[] arguments;
	protected String strArgument;

	/**
	 * setParameters method. It always returns 'this'.
	 * 
	 * @param filename
	 *            a filename argument, if relevant
	 * @param ints
	 *            integer parameters, if relevant
	 * @return self for chaining
	 */
	public MozzoBitmapPredicate setParameters(String filename, int... ints) {
		// Both values are stored as given, and each call replaces the previous ones. An array
		// passed directly as the varargs argument is the same array the caller holds.
		arguments = ints;
		strArgument = filename;

		return this;
	}

	/**
	 * abstract equals method. This method will be specialised in subclasses.
	 * 
	 * @param m
	 *            the MozzoBitmap that is compared to the predicate contents
	 * @return true is the argument predicate and the MozzoBitmap are equals. The
	 *         concept of equalities and predicates depends on the specific
	 *         subclass.
	 */
	public abstract boolean equals(MozzoBitmap m);
}
