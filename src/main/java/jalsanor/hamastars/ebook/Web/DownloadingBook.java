/*
 * Holds the data for one book download: the URL, raw URL and category folder, plus a cover image
 * URL and book ID when the longer constructor is used. It also keeps a reference to the thread
 * doing the download, but only stores it. getBookFileName derives a display file name from the
 * URL.
 */
package jalsanor.hamastars.ebook.Web;

import java.net.URLDecoder;

import jalsanor.hamastars.ebook.utility.DebugMessage;

public class DownloadingBook {
    private final String DEV = DownloadingBook.class.getSimpleName();
    private String CategoryFolerName = "";
    private Thread DownloadThread;
    private String RawUrlPath;
    private String UrlPath = "";
    private String CoverImageUrlPath;
    private String bookID = "";

    /**
     * Leaves CoverImageUrlPath null and bookID empty.
     */
    public DownloadingBook(String _UrlPath, String _CategoryFolerName, String _RawUrlPath)
    {
        DebugMessage.informationLog(DEV, "DownloadingBook", "DownloadingBook created");

        // Null until setDownloadThread is called.
        DownloadThread = null;
        UrlPath = _UrlPath;
        RawUrlPath = _RawUrlPath;
        CategoryFolerName = _CategoryFolerName;
    }

    public DownloadingBook(String _UrlPath, String _CategoryFolerName, String _RawUrlPath, String _CoverImageUrlPath, String _bookID)
    {
        DebugMessage.informationLog(DEV, "DownloadingBook", "DownloadingBook created");

        DownloadThread = null;
        UrlPath = _UrlPath;
        RawUrlPath = _RawUrlPath;
        CategoryFolerName = _CategoryFolerName;
        CoverImageUrlPath = _CoverImageUrlPath;
        bookID = _bookID;
    }

    public void setDownloadThread(Thread _DownloadThread)
    {
        DebugMessage.functionLog(DEV, "setDownloadThread");

        DownloadThread = _DownloadThread;
    }


    public Thread getDownloadThread()
    {
        return DownloadThread;
    }
    public String getUrlPath()
    {
        return UrlPath;
    }
    public String getRawUrlPath() {return RawUrlPath;}
    public String getCategoryFolderName()
    {
        return CategoryFolerName;
    }
    /**
     * Decodes the URL as UTF-8 and returns the text between the last '/' and the last '.', e.g.
     * "books/My%20Book.epub" gives "My Book". An empty path gives "". With no '.' after the last
     * '/', substring throws and the undecoded UrlPath is returned.
     */
    public String getBookFileName()
    {
        if (UrlPath.equalsIgnoreCase(""))
            return "";

        try {
            String strDecodeUrlPath = URLDecoder.decode(UrlPath, "UTF-8");
            String strFileName = strDecodeUrlPath.substring(strDecodeUrlPath.lastIndexOf('/') + 1, strDecodeUrlPath.lastIndexOf('.'));
            return strFileName;
        }
        catch (Exception error)
        {
            return UrlPath;
        }
    }
    public String getCoverImageUrlPath() { return CoverImageUrlPath; }
    public String getBookID() { return bookID; }
}
