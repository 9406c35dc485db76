/*
 * Holder for one feed item: raw title, link and description, plus the values parsed from the
 * description.
 */
package smsr.com.ms;

import java.net.URL;

public class MeteosData {
    public String title = null;
    public URL url = null;
    public String description = null;

    public String temperatura = "";
    public String datum = "";
    public String vreme = "";
    public String pritisak = "";
    public String vlaga = "";
    public String brzina_vetra = "";


}
