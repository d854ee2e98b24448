package talvarel.cip;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
