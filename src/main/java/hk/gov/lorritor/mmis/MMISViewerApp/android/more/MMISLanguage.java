package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import java.util.Locale;

/**
 * Pairs the string resource id of a language's display name with the Locale that the row selects.
 */
public class MMISLanguage {
	
	int resourceId;
	public int getResourceId() {
		return resourceId;
	}

	public Locale getLocale() {
		return locale;
	}

	Locale locale;
	
	public MMISLanguage(int resourceId, Locale locale) {
		this.resourceId = resourceId;
		this.locale = locale;
	}

}
