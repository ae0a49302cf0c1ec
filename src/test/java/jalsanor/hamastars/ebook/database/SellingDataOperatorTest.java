/*
 * Checks SellingDataOperator against Robolectric SQLite databases: books are inserted, found by
 * file path, file name and net id, updated and deleted by id, and categories are listed, looked up
 * and deleted.
 */
package jalsanor.hamastars.ebook.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SellingDataOperatorTest {

	/**
	 * Only the id, net id, file path and owners change from book to book; every other column gets
	 * the same fixed value.
	 */
	private static SellingBookData book(int id, String netId, String path, String owners) {
		return new SellingBookData(id, netId, 100000, "Books", "Book " + id, "", "2026-01-01", 0, "author",
				"", "", path, "10", owners, null, null, false, "Y", "N", "1", "", "1");
	}

	@Test
	public void booksAreStoredFoundUpdatedAndDeleted() {
		SellingDataOpenHelper db = new SellingDataOpenHelper(RuntimeEnvironment.getApplication(), "books.db");
		SellingDataOperator.Books.insert(db, book(5, "net-5", "Sanmin/Books/a", "alice"));
		// Two books share id 5 but differ in net id and path, and both are stored.
		SellingDataOperator.Books.insert(db, book(5, "net-6", "Sanmin/Books/b", "bob"));

		assertEquals("net-6", SellingDataOperator.Books.getBookByBookFilePath(db, "Sanmin/Books/b").getBookNetID());
		// The file name "a" finds the book whose path ends in it.
		assertEquals("Sanmin/Books/a", SellingDataOperator.Books.getBookByBookFileName(db, "a").getFilePath());
		// A net id with a quote in it finds nothing and returns null rather than failing.
		assertNull(SellingDataOperator.Books.getBookByBookNetID(db, "o'neil"));

		SellingBookData b = book(5, "net-6", "Sanmin/Books/b", "bob");
		b.setReadPage("7");
		// Only the row with net id net-6 takes the new read page; net-5 keeps its "1".
		SellingDataOperator.Books.update(db, b);
		assertEquals("7", SellingDataOperator.Books.getBookByBookNetID(db, "net-6").getReadPage());
		assertEquals("1", SellingDataOperator.Books.getBookByBookNetID(db, "net-5").getReadPage());

		// Deleting id 5 removes both books that share it, leaving an empty lookup.
		SellingDataOperator.Books.delete(db, 5);
		assertEquals(0, SellingDataOperator.Books.lookupData(db).size());
	}

	@Test
	public void categoriesAreListedInSequenceOrder() {
		SellingDataOpenHelper db = new SellingDataOpenHelper(RuntimeEnvironment.getApplication(), "cates.db");
		// Inserted out of order, with sequence values 2 and then 1, so the listing must sort them.
		SellingDataOperator.Category.insertEBookCate(db, new SellingCategoryData(2, "Two", "", "", "F", 2, "N", "", "", "F", -1, -1, "two", "Two", "Y", ""));
		SellingDataOperator.Category.insertEBookCate(db, new SellingCategoryData(1, "One", "", "", "F", 1, "N", "", "", "F", -1, -1, "one", "One", "Y", ""));
		// The category with sequence 1 comes first.
		assertEquals("One", SellingDataOperator.Category.cateListData(db).get(0).getName());
		assertEquals(2, SellingDataOperator.Category.getCategoryByCategoryFolderName(db, "two").getCategoryID());
		SellingDataOperator.Category.deleteCategory(db, "two", true);
		// Deleted by folder name, the category is gone when looked up by id.
		assertNull(SellingDataOperator.Category.getCategoryByCategoryID(db, 2));
	}
}
