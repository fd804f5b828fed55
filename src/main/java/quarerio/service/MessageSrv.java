package quarerio.service;

import quarerio.base.ClientFactory;
import quarerio.entities.MessageEntity;

/**
 * Looks up single messages on the server.
 */
public class MessageSrv {

	private static MessageSrv messageSrv = null;

	public static MessageSrv getInstance() {
		if (messageSrv == null) {
			messageSrv = new MessageSrv();
		}
		return messageSrv;
	}

	/** The message with that id in the session. */
	public void messageQuery(String token, String sessionId, String messageId, Back.Result<MessageEntity> backResult) {
		ClientFactory.getInstance().getMessage(token, sessionId, messageId, backResult);
	}
}
