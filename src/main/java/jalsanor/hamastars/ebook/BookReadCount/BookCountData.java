package jalsanor.hamastars.ebook.BookReadCount;

import java.io.Serializable;

/**
 * Reading statistics of one book, kept with Java serialization in "Count.dat" of the book folder
 * (see Thread.BookReadCountThread): how often the book was opened and the reading time in seconds.
 */
public class BookCountData implements Serializable {

	/**
	 * Kept at 1: changing it makes the Count.dat files already written unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** number of times the book was read */
	public int count = 0;
	/** total reading time in seconds */
	public int totalReadTime = 0;
}
