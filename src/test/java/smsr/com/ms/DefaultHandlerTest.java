/*
 * Checks how DefaultHandler fills a MeteosData from a feed item's comma-separated description,
 * both when the text is passed in directly and when a feed file is read from a URL.
 */
package smsr.com.ms;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 6: how a feed item's description becomes MeteosData's fields. */
public class DefaultHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void descriptionRules() {
        DefaultHandler handler = new DefaultHandler();
        // Label case doesn't matter ("TEMPERATURA" still fills temperatura). Values come out
        // lower-cased, so "5 °C" becomes "5 °c". "1000: x" keeps only "1000", and "13:45:10" keeps
        // "13:45". The piece with no colon and the unknown label change no field.
        handler.updateDetailData("TEMPERATURA: 5 °C, Pritisak: 1000: x, bez dvotacke, Nepoznato: 1,"
                + " Vreme osmatranja: 13:45:10, Vlaga: 70 %");

        MeteosData data = handler.currentArticle;
        assertEquals("5 °c", data.temperatura);
        assertEquals("1000", data.pritisak);
        assertEquals("13:45", data.vreme);
        assertEquals("70 %", data.vlaga);
        // Fields that no piece of the description names stay empty rather than null.
        assertEquals("", data.datum);
        assertEquals("", data.brzina_vetra);
    }

    @Test
    public void aDescriptionReadInPiecesIsKeptWhole() throws Exception {
        Path feed = folder.newFile("feed.xml").toPath();
        // The degree sign is written as a character reference, so the description text can come in
        // more than one piece. The asserts check that all of it reaches the fields.
        Files.writeString(feed, "<rss><channel><item><title>Beograd</title><link>http://x/</link>"
                + "<description>Temperatura: 4.2 &#176;C, Vlaga: 81 %</description></item></channel></rss>");
        DefaultHandler handler = new DefaultHandler();
        handler.updateArticles(feed.toUri().toURL());

        assertEquals("4.2 °c", handler.currentArticle.temperatura);
        assertEquals("81 %", handler.currentArticle.vlaga);
    }
}
