// Stand-in for the Adobe AIR runtime's FREObject: an ActionScript value handed to a function.
// Only strings are passed here.
package com.adobe.fre;

public class FREObject {
	private final String value;

	public FREObject(String value) {
		this.value = value;
	}

	public String getAsString() {
		return value;
	}
}
