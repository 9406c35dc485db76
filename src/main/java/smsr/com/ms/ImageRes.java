/*
 * Drawable ids indexed by city position; only two entries exist.
 */
package smsr.com.ms;

public class ImageRes {
    public static final int img[] = {R.drawable.rain, R.drawable.sun};
}
