package smsr.com.ms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: how a feed item's description becomes MeteosData's fields. */
public class DefaultHandlerTest {

    @Test
    public void descriptionRules() {
        DefaultHandler handler = new DefaultHandler();
        handler.updateDetailData("TEMPERATURA: 5 °C, Pritisak: 1000: x, bez dvotacke, Nepoznato: 1,"
                + " Vreme osmatranja: 13:45:10, Vlaga: 70 %");

        MeteosData data = handler.currentArticle;
        assertEquals("5 °c", data.temperatura);
        assertEquals("1000", data.pritisak);
        assertEquals("13:45", data.vreme);
        assertEquals("70 %", data.vlaga);
        assertEquals("", data.datum);
        assertEquals("", data.brzina_vetra);
    }
}
