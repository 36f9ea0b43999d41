/*
 * Four image strings for a featured item (background, card, logo, thumb), readable through
 * getters; nothing here sets them.
 */
package com.melvinor.popscommon.schema;

public class CommonFeatured {
	private String background;
	private String card;
	private String logo;
	private String thumb;

	public String getBackground() {
		return background;
	}

	public String getCard() {
		return card;
	}

	public String getLogo() {
		return logo;
	}

	public String getThumb() {
		return thumb;
	}
}
