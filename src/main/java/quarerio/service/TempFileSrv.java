/*
 * Client for temporary-file records. A lazily created single instance forwards each sync, add,
 * delete, update and fetch request unchanged to the ClientFactory instance. No method returns
 * anything, so outcomes arrive only through the Back.Result or Back.Callback passed in. The class
 * keeps no state beyond the instance itself.
 */
package quarerio.service;

import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.entities.TempFileEntity;

public class TempFileSrv {

	private static TempFileSrv tempFileSrv = null;

	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static TempFileSrv getInstance(){
		if(tempFileSrv == null){
			tempFileSrv = new TempFileSrv();
		}
		return tempFileSrv;
	}
	//同步
	public void sync(String token, String updateAt, String fileType, int limit, final Back.Result<List<TempFileEntity>> backResult){
		// updateAt, fileType and limit are passed through as given to filter and bound the sync.
		ClientFactory.getInstance().getTempFiles(token, updateAt, fileType, limit, backResult);
	}
	//添加
	public void addTempFile(String token, String userId, TempFileEntity tempFileEntity, final Back.Result<TempFileEntity> backResult) {
		ClientFactory.getInstance().addTempFile(token, userId, tempFileEntity, backResult);
	}

	//删除
	public void deleteTempFile(String token, String fileId, String isSave, final Back.Callback callback) {
		ClientFactory.getInstance().deleteTempFile(token, fileId, isSave, callback);
	}
	/**
	 * Takes only a userId, and a single callback reports the whole request.
	 */
	public void deleteAllTempFile(String token, String userId,final Back.Callback callback){
		ClientFactory.getInstance().deleteAllTempFile(token,userId,callback);
	}

	//修改
	public void updateTempFile(String token, String userId, TempFileEntity tempFileEntity, final Back.Result<TempFileEntity> backResult) {
		ClientFactory.getInstance().updateTempFile(token, userId, tempFileEntity, backResult);
	}

	//查询一个
	public void getTempFile(String token, String fileId, String userId, final Back.Result<TempFileEntity> backResult) {
		ClientFactory.getInstance().getTempFile(token, fileId, userId, backResult);
	}
}
