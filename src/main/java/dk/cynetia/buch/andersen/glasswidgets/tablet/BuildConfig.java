package dk.cynetia.buch.andersen.glasswidgets.tablet;

@SuppressWarnings("unused")
public final class BuildConfig {
	public static final boolean DEBUG=true;
}
