package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

/**
 * A news feed parsed from its definition, one string of the form "label|url", e.g.
 * "Technology|https://news.example.org/tech.xml". The label is what the widget shows; the url is
 * what is fetched and opened.
 */
public class NewsFeed {

	private String label;

	public String url;

	/**
	 * The definition is split at its first '|'. A definition without one is taken as both label and
	 * url.
	 */
	public NewsFeed(String definition) {
		int separator = definition.indexOf('|');
		if (separator < 0) {
			label = definition;
			url = definition;
		} else {
			label = definition.substring(0, separator);
			url = definition.substring(separator + 1);
		}
	}

	public String getLabel() {
		return label;
	}
}
