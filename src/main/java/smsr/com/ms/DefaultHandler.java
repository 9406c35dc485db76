/*
 * Streams an RSS feed through SAX and fills one MeteosData with the first item's link, title and
 * description, then splits that description into observation fields. updateArticles sets up the
 * parser with this object as the content handler. startElement and endElement flip flags that tell
 * characters where text belongs. Once an item is complete, endElement parses the description and
 * throws SAXException to stop parsing. updateArticles swallows that exception, so callers check
 * currentArticle.description for success.
 */
package smsr.com.ms;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DefaultHandler extends org.xml.sax.helpers.DefaultHandler {

    /**
     * Flags set on start tags and cleared on end tags; characters stores text only inside an item
     * and inside one of these fields.
     */
    private boolean inItem = false;
    private boolean inTitle = false;
    private boolean inLink = false;
    private boolean inDescription = false;
    /**
     * Holds the result; MeteosDetails reads it after updateArticles returns.
     */
    public MeteosData currentArticle = new MeteosData();

    /**
     * updateArticles stores this in targetFlag, and endElement only completes articles while it is
     * set.
     */
    private static final int TARGET_ARTICLES = 1;
    private static final int ARTICLES_LIMIT = TARGET_ARTICLES;

    /**
     * With the limit at 1, the first completed item ends the parse.
     */
    private int articlesAdded = 0;
    private int targetFlag;

    public DefaultHandler() {
        super();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.trim().equals("title")) {
            this.inTitle = true;
        } else if (localName.trim().equals("item")) {
            this.inItem = true;
        } else if (localName.trim().equals("link")) {
            this.inLink = true;
        } else if (localName.trim().equals("description")) {
            this.inDescription = true;
        }
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String name, String qName)
            throws SAXException {
        if (name.trim().equals("title")) {
            this.inTitle = false;
        } else if (name.trim().equals("item")) {
            this.inItem = false;
        } else if (name.trim().equals("link")) {
            this.inLink = false;
        } else if (name.trim().equals("description")) {
            this.inDescription = false;
        }
        // Once a complete article is read, parse it and stop the parser by throwing
        if (targetFlag == TARGET_ARTICLES && currentArticle.url != null && currentArticle.title != null && currentArticle.description != null) {
            // The check runs on every end tag, so the first end tag after all three fields are
            // non-null triggers it.
            updateDetailData(currentArticle.description);
            articlesAdded++;
            if (articlesAdded >= ARTICLES_LIMIT) {
                // Throwing is how a SAX handler stops the parse early; updateArticles treats it as
                // a normal end.
                throw new SAXException();
            }
        }
    }

    /**
     * Splits the description on commas into 'label: value' tokens and lowercases each one. The
     * values of known labels are copied into currentArticle, and other tokens are ignored.
     */
    public void updateDetailData(String description) {
        StringTokenizer st = new StringTokenizer(description, ",", false);

        while (st.hasMoreTokens()) {
            String w = st.nextToken().trim();
            if (w.length() == 0) {
                continue;
            }

            w = w.toLowerCase();

            String parts[] = new String[2];

            int cnt = 0;
            // The time value contains colons, so the colon split below would keep only its hour.
            // Here 'vreme osmatranja:14:00abc' skips 17 characters of label and separator, trims,
            // and drops the last three, giving '14:00'. A remainder under three characters throws
            // and leaves cnt at 0.
            if (w.startsWith("vreme osmatranja")) {
                try {
                    parts[0] = "vreme osmatranja";
                    String timeo = w.substring("vreme osmatranja".length() + 1, w.length()).trim();
                    parts[1] = timeo.substring(0, timeo.length() - 3);
                    cnt = 2;
                } catch (Exception e) {
                    //
                }
            } else {
                // Keeps the first two colon pieces: 'temperatura: 21.5' gives ['temperatura',
                // '21.5']. A token without a colon leaves cnt at 1 and is dropped.
                StringTokenizer stp = new StringTokenizer(w, ":", false);
                while (stp.hasMoreTokens()) {
                    parts[cnt] = stp.nextToken().trim();
                    cnt++;
                    if (cnt == 2) {
                        break;
                    }
                }
            }
            if (cnt == 2) {
                if (parts[0].equals("temperatura")) {
                    currentArticle.temperatura = parts[1];
                } else if (parts[0].equals("datum osmatranja")) {
                    currentArticle.datum = parts[1];
                } else if (parts[0].equals("vreme osmatranja")) {
                    currentArticle.vreme = parts[1];
                } else if (parts[0].equals("pritisak")) {
                    currentArticle.pritisak = parts[1];
                } else if (parts[0].equals("vlaga")) {
                    currentArticle.vlaga = parts[1];
                } else if (parts[0].equals("brzina vetra - 10m")) {
                    currentArticle.brzina_vetra = parts[1];
                }
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // A text node may arrive in several calls; title and description append each chunk.
        String theString = new String(ch).substring(start, start + length);
        try {
            if (inItem) {
                if (inLink) {
                    // Each chunk replaces the URL; a chunk that is not a valid URL throws and
                    // keeps the previous value.
                    this.currentArticle.url = new URL(theString);
                }
                if (inTitle) {
                    this.currentArticle.title = this.currentArticle.title == null ? theString : this.currentArticle.title + theString;
                }
                if (inDescription) {
                    this.currentArticle.description = this.currentArticle.description == null ? theString : this.currentArticle.description + theString;
                }
            }
        } catch (MalformedURLException e) {
            // Will just ignore this and continue parsing
        }
    }

    public void updateArticles(URL articleURL) {
        try {
            // Must be set before parsing, or endElement never completes an article.
            this.targetFlag = TARGET_ARTICLES;
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support these features
            }
            xr.setContentHandler(this);
            InputStream in = articleURL.openStream();
            try {
                // Every failure, the deliberate stop included, ends silently in the catches below.
                xr.parse(new InputSource(in));
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            //
        } catch (SAXException e) {
            //
        } catch (ParserConfigurationException pce) {
            //
        }
    }
}
