package quarerio.service;

import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.entities.UserFileEntity;

/**
 * Each method forwards its arguments unchanged to ClientFactory; results and errors come back only
 * through the given callback.
 */
public class UserFileSrv {

	private static UserFileSrv userFileSrv = null;

	/**
	 * Creates the shared instance on first call and returns that same instance afterwards.
	 */
	public static UserFileSrv getInstance(){
		if(userFileSrv == null){
			userFileSrv = new UserFileSrv();
		}
		return userFileSrv;
	}

	//同步
	public void sync(String sessionId, String token, String file_type, int limit, final Back.Result<List<UserFileEntity>> backResult){
		ClientFactory.getInstance().getUserFiles(sessionId, token, file_type, limit, backResult);
	}
	//添加
	public void addUserFile(String sessionId, String session_id, UserFileEntity tempFileEntity, final Back.Result<UserFileEntity> backResult) {
		ClientFactory.getInstance().addUserFile(sessionId, session_id, tempFileEntity, backResult);
	}

	//删除
	public void deleteUserFile(String sessionId, String siteId, String fileId, final Back.Callback callback) {
		ClientFactory.getInstance().deleteUserFile(sessionId, siteId, fileId, callback);
	}

	//删除
	public void deleteUserFiles(String sessionId, String siteId, String[] siteId_s, final Back.Callback callback) {
		// Batch form of deleteUserFile; the array is handed on as given, with no check for empty
		// or null.
		ClientFactory.getInstance().deleteUserFiles(sessionId, siteId, siteId_s,callback);
	}

	//修改
	public void updateUserFile(String sessionId, String session_id, UserFileEntity tempFileEntity, final Back.Result<UserFileEntity> backResult) {
		ClientFactory.getInstance().updateUserFile(sessionId, session_id, tempFileEntity, backResult);
	}

	//查询一个
	public void getUserFile(String sessionId, String file_id, String session_id, final Back.Result<UserFileEntity> backResult) {
		ClientFactory.getInstance().getUserFile(sessionId, file_id, session_id, backResult);
	}

}
