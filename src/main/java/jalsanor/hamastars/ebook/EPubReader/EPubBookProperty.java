package jalsanor.hamastars.ebook.EPubReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.net.Uri;

/**
 * What an unpacked ePub tells of itself: META-INF/container.xml names the package document (OPF),
 * whose manifest and spine give the page files in reading order; its metadata gives the layout
 * (rendition:layout "pre-paginated" is a fixed layout book, else the pages reflow).
 */
public class EPubBookProperty {
	private List<String> pageUrlList = new ArrayList<String>();
	private boolean isFixedLayout = false;

	public EPubBookProperty(File contentFolder) throws Exception {
		Document container = parse(new File(contentFolder, "META-INF/container.xml"));
		// Only the first rootfile is used; "*" matches it in any namespace. Without one, item(0)
		// is null and the constructor throws.
		Element rootFile = (Element) container.getElementsByTagNameNS("*", "rootfile").item(0);
		// Paths in ePub files are URL-encoded, for example "%20" for a space, so they are decoded
		// into file names.
		File opfFile = new File(contentFolder, Uri.decode(rootFile.getAttribute("full-path")));
		Document opf = parse(opfFile);

		HashMap<String, String> manifest = new HashMap<String, String>();
		NodeList items = opf.getElementsByTagNameNS("*", "item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// When two items share an id, the later one wins.
			manifest.put(item.getAttribute("id"), item.getAttribute("href"));
		}
		NodeList itemRefs = opf.getElementsByTagNameNS("*", "itemref");
		for (int i = 0; i < itemRefs.getLength(); i++) {
			String href = manifest.get(((Element) itemRefs.item(i)).getAttribute("idref"));
			// An itemref with an unknown idref is skipped. normalize removes "..", so
			// OEBPS/Text/../a.xhtml becomes OEBPS/a.xhtml.
			if (href != null)
				pageUrlList.add(new File(opfFile.getParentFile(), Uri.decode(href)).toURI().normalize().getPath());
		}
		NodeList metas = opf.getElementsByTagNameNS("*", "meta");
		for (int i = 0; i < metas.getLength(); i++) {
			Element meta = (Element) metas.item(i);
			// Only the "property" form is read; if it appears more than once, the last one wins.
			if (meta.getAttribute("property").equals("rendition:layout"))
				isFixedLayout = meta.getTextContent().trim().equals("pre-paginated");
		}
		// A book with an empty spine cannot be opened.
		if (pageUrlList.isEmpty())
			throw new Exception("no page in the spine of " + opfFile);
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups.
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(file);
	}

	/** absolute paths of the page files in reading order */
	public List<String> getPageUrlList() {
		// Callers get the list itself, not a copy.
		return pageUrlList;
	}

	public boolean isFixedLayout() {
		return isFixedLayout;
	}
}
