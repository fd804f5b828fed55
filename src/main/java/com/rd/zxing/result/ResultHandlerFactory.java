/*
 * Turns a raw scan result into the handler that acts on it. ZXing's ResultParser parses the raw
 * result into a typed ParsedResult, and its type picks one handler class. Each handler gets the
 * capture activity and the parsed result, while the product, ISBN and fallback text handlers also
 * receive the raw result.
 */
package com.rd.zxing.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import quarerio.ui.activity.CaptureActivity;

/**
 * 扫码后的处理事件工厂
 */
public final class ResultHandlerFactory {
	/**
	 * The private constructor leaves only the static factory method for use.
	 */
	private ResultHandlerFactory() {
	}

	public static ResultHandler makeResultHandler(CaptureActivity activity,
												  Result rawResult) {
		ParsedResult result = parseResult(rawResult);
		ResultHandler resultHandler;
		switch (result.getType()) {
			case ADDRESSBOOK:
				resultHandler = new AddressBookResultHandler(activity, result);
				break;
			case EMAIL_ADDRESS:
				resultHandler = new EmailAddressResultHandler(activity, result);
				break;
			case PRODUCT:
				resultHandler = new ProductResultHandler(activity, result,
						rawResult);
				break;
			case URI:
				resultHandler = new URIResultHandler(activity, result);
				break;
			case GEO:
				resultHandler = new GeoResultHandler(activity, result);
				break;
			case TEL:
				resultHandler = new TelResultHandler(activity, result);
				break;
			case SMS:
				resultHandler = new SMSResultHandler(activity, result);
				break;
			case CALENDAR:
				resultHandler = new CalendarResultHandler(activity, result);
				break;
			case ISBN:
				resultHandler = new ISBNResultHandler(activity, result, rawResult);
				break;
			// Any type without its own case, such as plain text or Wi-Fi, falls through to the
			// text handler.
			default:
				resultHandler = new TextResultHandler(activity, result, rawResult);
		}
		return resultHandler;
	}

	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}
}
