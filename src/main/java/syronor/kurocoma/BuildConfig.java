package syronor.kurocoma;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
