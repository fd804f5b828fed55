package com.rd.zxing;

/**
 * Constants representing the source of an intent
 */
public enum IntentSource {

	NATIVE_APP_INTENT,
	PRODUCT_SEARCH_LINK,
	ZXING_LINK,
	/**
	 * NONE is the value used when no other source applies.
	 */
	NONE
	
}
