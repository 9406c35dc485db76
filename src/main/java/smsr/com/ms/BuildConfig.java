package smsr.com.ms;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
