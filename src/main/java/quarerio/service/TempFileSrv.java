package quarerio.service;

import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.entities.TempFileEntity;

/**
 * Each method forwards its arguments unchanged to ClientFactory; results and errors come back only
 * through the given callback.
 */
public class TempFileSrv {

	private static TempFileSrv tempFileSrv = null;

	/**
	 * Creates the shared instance on first call and returns that same instance afterwards.
	 */
	public static TempFileSrv getInstance(){
		if(tempFileSrv == null){
			tempFileSrv = new TempFileSrv();
		}
		return tempFileSrv;
	}
	//同步
	public void sync(String sessionId, String token, String file_type, int limit, final Back.Result<List<TempFileEntity>> backResult){
		ClientFactory.getInstance().getTempFiles(sessionId, token, file_type, limit, backResult);
	}
	//添加
	public void addTempFile(String sessionId, String session_id, TempFileEntity tempFileEntity, final Back.Result<TempFileEntity> backResult) {
		ClientFactory.getInstance().addTempFile(sessionId, session_id, tempFileEntity, backResult);
	}

	//删除
	public void deleteTempFile(String sessionId, String fileId, String isSave, final Back.Callback callback) {
		// isSave is passed through as a string with no check here.
		ClientFactory.getInstance().deleteTempFile(sessionId, fileId, isSave, callback);
	}
	public void deleteAllTempFile(String sessionId, String session_id,final Back.Callback callback){
		ClientFactory.getInstance().deleteAllTempFile(sessionId,session_id,callback);
	}

	//修改
	public void updateTempFile(String sessionId, String session_id, TempFileEntity tempFileEntity, final Back.Result<TempFileEntity> backResult) {
		ClientFactory.getInstance().updateTempFile(sessionId, session_id, tempFileEntity, backResult);
	}

	//查询一个
	public void getTempFile(String sessionId, String file_id, String session_id, final Back.Result<TempFileEntity> backResult) {
		ClientFactory.getInstance().getTempFile(sessionId, file_id, session_id, backResult);
	}
}
