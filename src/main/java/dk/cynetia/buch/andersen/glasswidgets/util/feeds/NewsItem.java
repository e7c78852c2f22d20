package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

/**
 * One item of a news feed. The content is plain text (markup removed). The link is null when the
 * item has none; a tap then opens the feed instead.
 */
public class NewsItem {

	public String title;

	public String content;

	public String link;

	public NewsItem() {
	}
}
