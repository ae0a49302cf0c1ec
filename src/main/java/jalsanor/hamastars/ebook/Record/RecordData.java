package jalsanor.hamastars.ebook.Record;

/**
 * The recorded answer of one interaction object, kept in a page's record dictionary under the
 * object's key (MotherBoard.initial hands the map to ImageSection, which passes it on to its
 * interaction objects through setRecordDictionary and adds to it with addRecordToDic).
 * Nothing in the program reads or writes a field of it yet, so it holds none.
 */
public class RecordData {
}
