package jalsanor.hamastars.ebook.utility;

import java.io.Serializable;

/**
 * Account of the last reader, kept with Java serialization in "uD.dat" of the bookcase folder
 * (see BookReadCount.CountController). Only String fields, so reading it back needs no other class.
 */
public class UserData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps existing uD.dat files readable after recompiling, as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String LoginID;
	public String PassWord;
}
