/*
 * Client for user-file records, built the same way as the temp-file client. A lazily created
 * single instance forwards each sync, add, delete, bulk delete, update and fetch request unchanged
 * to the ClientFactory instance. Results come back only through the Back.Result or Back.Callback
 * argument, since every method returns void.
 */
package quarerio.service;

import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.entities.UserFileEntity;

public class UserFileSrv {

	private static UserFileSrv userFileSrv = null;

	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static UserFileSrv getInstance(){
		if(userFileSrv == null){
			userFileSrv = new UserFileSrv();
		}
		return userFileSrv;
	}

	//同步
	public void sync(String token, String updateAt, String fileType, int limit, final Back.Result<List<UserFileEntity>> backResult){
		ClientFactory.getInstance().getUserFiles(token, updateAt, fileType, limit, backResult);
	}
	//添加
	public void addUserFile(String token, String userId, UserFileEntity userFileEntity, final Back.Result<UserFileEntity> backResult) {
		ClientFactory.getInstance().addUserFile(token, userId, userFileEntity, backResult);
	}

	//删除
	public void deleteUserFile(String token, String userId, String fileId, final Back.Callback callback) {
		ClientFactory.getInstance().deleteUserFile(token, userId, fileId, callback);
	}

	//删除
	public void deleteUserFiles(String token, String userId, String[] fileIds, final Back.Callback callback) {
		ClientFactory.getInstance().deleteUserFiles(token, userId, fileIds,callback);
	}

	//修改
	public void updateUserFile(String token, String userId, UserFileEntity userFileEntity, final Back.Result<UserFileEntity> backResult) {
		ClientFactory.getInstance().updateUserFile(token, userId, userFileEntity, backResult);
	}

	//查询一个
	public void getUserFile(String token, String fileId, String userId, final Back.Result<UserFileEntity> backResult) {
		ClientFactory.getInstance().getUserFile(token, fileId, userId, backResult);
	}

}
