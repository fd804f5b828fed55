/*
 * Keeps the logged-in user's session and a few app flags in one private SharedPreferences file,
 * with one key per value, reached through the application context so callers need no Context.
 * Setters write with commit, so the values are on disk when they return. Getters read each key
 * back with a default, mostly the empty string, when it was never written. setCurrentInfo and
 * getCurrentInfo convert between this store and the CurrentUser and LoginInfo objects, and
 * clearPassWord resets the session. The Wechat keys live in the same file under separate names.
 */
package quarerio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.galtavio.utils.Json;
import com.galtavio.utils.LogUtil;

import quarerio.base.AppContext;
import quarerio.entities.ContactEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;

public class UserInfo {
	private static final String HASSTART="hasStart";
	
	/**
	 * Stores a URL under a key chosen by the caller. getServerUrl returns "" for a key that was
	 * never set.
	 */
	public static void setServerUrl(String keyUrl, String url) {
		SharedPreferences sharedPreferences =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putString(keyUrl, url);
		edit.commit();
	}
	public static String getServerUrl(String keyUrl){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString(keyUrl, "");
	}

	/**
	 * The lead flag reads true until this runs once; no method here sets it back to true.
	 */
	public static void setNewLead() {
		SharedPreferences sharedPreferences = AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean("newLwad", false);
		edit.commit();
	}
	
	public static boolean getNewLead(){
	    SharedPreferences prefs = AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getBoolean("newLwad", true);
	}
	
	/**
	 * hasStart reads false until this runs once, and nothing here resets it.
	 */
	public static void setStart() {
		SharedPreferences sharedPreferences =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putBoolean(HASSTART, true);
		edit.commit();
	}
	
	public static boolean getStart(){
	    SharedPreferences prefs = AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getBoolean(HASSTART,false);
	}
	
	/**
	 * Overwrites all ten session keys in one commit. imageUrl is stored under "avatarUrl" and
	 * roles under "role", which are the keys getAvatarUrl and getRole read back.
	 */
	public static void setUserInfo(String account,String password,String loginType,String id,String username,
			String imageUrl,String token,String appKey,String secret,String roles) {
		SharedPreferences sharedPreferences =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putString("account", account);
		edit.putString("password", password);
		edit.putString("loginType", loginType);
		edit.putString("id", id);
		edit.putString("username", username);
		edit.putString("token", token);
		edit.putString("appKey", appKey);
		edit.putString("secret", secret);
		edit.putString("avatarUrl", imageUrl);
		edit.putString("role", roles);
		edit.commit();
	}

	/**
	 * Writes the Wechat keys, which share the file but no key names with setUserInfo, so
	 * clearPassWord leaves them in place.
	 */
	public static void setWXUserInfo(String account,String image,String name,String code) {
		SharedPreferences sharedPreferences =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
		Editor edit = sharedPreferences.edit();
		edit.putString("wxaccount", account);
		edit.putString("wxavatarUrl", image);
		edit.putString("wxname", name);
		edit.putString("wxcode", code);
		edit.commit();
	}
	
	public static String getWxAccount(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("wxaccount", "");
	}
	
	public static String getWxAvatarUrl(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("wxavatarUrl", "");
	}
	
	public static String getWxName(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("wxname", "");
	}


	public static String getWxCode(){
		SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
		return prefs.getString("wxcode", "");
	}

	public static String getUserId(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("id", "");
	}
	
	public static String getUserName(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("username", "");
	}
	
	public static String getAccount(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("account", "");
	}
	
	public static String getPassWord(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("password", "");
	}
	/**
	 * The default "login" applies only when the key is absent. After setUserInfo or clearPassWord
	 * has written "", this returns "", which matches neither "login" nor "wxlogin".
	 */
	public static String getLoginType(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("loginType", "login");
	}
	
	public static String getToken(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("token","");
	}
	
	public static String getAppKey(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("appKey","");
	}
	
	public static String getSecret(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("secret","");
	}
	
	public static String getRole(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("role","");
	}
	
	public static String getAvatarUrl(){
	    SharedPreferences prefs =AppContext.getAppContext().getSharedPreferences("kowotv_user_info", Context.MODE_PRIVATE);
         return prefs.getString("avatarUrl","");
	}
	
	/**
	 * user.getEntity() is called several times and must not be null. password is stored as given:
	 * the login flow passes the password's digest, which only marks a stored login.
	 */
	public static void setCurrentInfo(CurrentUser user,String password,String type){
		     // Arguments follow setUserInfo's order: account, password, type, id, name, avatar,
		     // token, key, secret, role.
		     UserInfo.setUserInfo(user.getEntity().getAccount(), password, type, user.getEntity().getId(), user.getEntity().getName(),
		    		 user.getEntity().getAvatarUrl(), user.getToken(), user.getAppKey(), user.getSecret(), user.getRole());
	}
	
	public static void setWXCurrentInfo(String account,String avatarUrl,String name,String code){
		setWXUserInfo(account,avatarUrl,name,code);
	}
	
	/**
	 * Rebuilds a LoginInfo from the stored keys alone. The stored account goes into the entity's
	 * email field, and a user who never logged in gets empty strings throughout.
	 */
	public static LoginInfo getCurrentInfo(){
		LoginInfo info=new LoginInfo();
		info.setToken(UserInfo.getToken());
		info.setKey(UserInfo.getAppKey());
		info.setSecret(UserInfo.getSecret());
		info.setRole(UserInfo.getRole());
		ContactEntity entity=new ContactEntity();
		entity.setId(UserInfo.getUserId());
		entity.setName(UserInfo.getUserName());
		entity.setEmail(UserInfo.getAccount());
		entity.setAvatarUrl(UserInfo.getAvatarUrl());
		info.setEntity(entity);
		return info;
	}
	
	/**
	 * Reads the account before the write below clears it, then blanks the in-memory account of the
	 * current user, which must exist and have an entity, and then resets the store. Example: with
	 * loginType "wxlogin" all ten keys become "". With "login" the account is written back so
	 * getAccount still returns it, and the other nine keys, loginType included, become "".
	 */
	public static void clearPassWord(){
		  String account = UserInfo.getAccount();
		  Users.getInstance().getCurrentUser().getEntity().setAccount("");
		  LogUtil.getInstance().log("userInfo", account,null);
		  if (UserInfo.getLoginType().equals("wxlogin")) {
			UserInfo.setUserInfo("","","", "","", "","", "","","");
		  }else{
			UserInfo.setUserInfo(account, "", "", "", "","", "","", "","");
		  }
	}
	
	/**
	 * Holds session data: token, key, secret, role and the user's contact entity. role starts as
	 * "" rather than null.
	 */
	static public class LoginInfo{
		
		String token;
		String key;
		String secret;
		String role="";
		ContactEntity entity;
		
		public LoginInfo(){}
		
		/**
		 * Reads token, key and secret from the JSON, plus whatever ContactEntity.parse takes from
		 * the same object. role is not read, so it keeps its initial "".
		 */
		public static LoginInfo parseJson(Json json){
			LoginInfo info=new LoginInfo();
			info.setToken(json.getStr("token"));
			info.setKey(json.getStr("key"));
			info.setSecret(json.getStr("secret"));
			info.setEntity(ContactEntity.parse(json));
			return info;
		}
			
		
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getSecret() {
			return secret;
		}
		public void setSecret(String secret) {
			this.secret = secret;
		}
		
		public String getRole() {
			return role;
		}
		public void setRole(String role) {
			this.role = role;
		}
		public ContactEntity getEntity() {
			return entity;
		}
		public void setEntity(ContactEntity entity) {
			this.entity = entity;
		}
		
	}
	
}
