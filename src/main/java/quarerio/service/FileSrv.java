package quarerio.service;

import android.content.Context;

import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;

/**
 * Prepares uploads to the attachment server.
 */
public class FileSrv {

	private static FileSrv fileSrv = null;

	public static FileSrv getInstance() {
		if (fileSrv == null) {
			fileSrv = new FileSrv();
		}
		return fileSrv;
	}

	/**
	 * Makes the upload of the file at path to url with the token; the caller takes it from
	 * AppData.getPost(path), sets its callbacks and executes it.
	 */
	public void uploadMessagesFile(Context context, String token, String url, String path) {
		AppData.getInstance().setPost(path, new AsyncMultiPartPost(token, url, path));
	}
}
