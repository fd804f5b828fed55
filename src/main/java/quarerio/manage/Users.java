package quarerio.manage;

import com.galtavio.utils.Json;
import com.y2w.uikit.utils.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import quarerio.base.ClientFactory;
import quarerio.common.UserInfo;
import quarerio.entities.SessionEntity;
import quarerio.entities.UserEntity;
import quarerio.entities.WxShareEntity;
import quarerio.model.Session;
import quarerio.model.User;
import quarerio.service.Back;

/**
 * The users the app knows: the logged-in one (never null; empty before login) and others looked
 * up by id.
 */
public class Users implements Serializable {
    private static Users instance;

    private CurrentUser currentUser = new CurrentUser();
    private final Map<String, User> users = new HashMap<>();
    private Remote remote;

    public static synchronized Users getInstance() {
        if (instance == null) {
            instance = new Users();
        }
        return instance;
    }

    public CurrentUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Makes the login (a fresh one, or the one UserInfo stored) the current user. The login's
     * entity carries the account in its email field.
     */
    public CurrentUser createCurrentUser(UserInfo.LoginInfo info) {
        UserEntity entity = new UserEntity();
        entity.setId(info.getEntity().getId());
        entity.setName(info.getEntity().getName());
        entity.setAccount(info.getEntity().getEmail());
        entity.setAvatarUrl(info.getEntity().getAvatarUrl());
        currentUser.init(entity, info.getToken(), info.getKey(), info.getSecret(), info.getRole());
        return currentUser;
    }

    /**
     * The user with that id: the current user, one looked up before, or the server's.
     */
    public void getUser(final String userId, final Back.Result<User> result) {
        if (userId != null && userId.equals(currentUser.getEntity().getId())) {
            result.onSuccess(new User(currentUser.getEntity()));
            return;
        }
        User user = users.get(userId);
        if (user != null) {
            result.onSuccess(user);
            return;
        }
        ClientFactory.getInstance().getUser(currentUser.getToken(), userId, new Back.Result<UserEntity>() {
            @Override
            public void onSuccess(UserEntity entity) {
                entity.setMyId(currentUser.getEntity().getId());
                User user = new User(entity);
                users.put(userId, user);
                result.onSuccess(user);
            }

            @Override
            public void onError(int code, String errorMessage) {
                result.onError(code, errorMessage);
            }
        });
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        /** Has the server send a verification code to the phone number. */
        public void sendPhone(String phone, Back.Callback callback) {
            ClientFactory.getInstance().sendPhone(phone, callback);
        }

        public void register(String account, String password, String name, String code, Back.Callback callback) {
            ClientFactory.getInstance().register(account, password, name, code, callback);
        }

        public void forgetPW(String account, String password, String code, Back.Callback callback) {
            ClientFactory.getInstance().forgetPassword(account, password, code, callback);
        }

        /**
         * Logs in, makes the user current and stores the login (so that the next start needs none),
         * with the password's digest in place of the password.
         */
        public void login(String account, final String password, final Back.Result<CurrentUser> result) {
            ClientFactory.getInstance().login(account, password, new Back.Result<Json>() {
                @Override
                public void onSuccess(Json json) {
                    UserInfo.LoginInfo info = UserInfo.LoginInfo.parseJson(json);
                    info.setRole(json.getStr("role"));
                    CurrentUser user = createCurrentUser(info);
                    UserInfo.setCurrentInfo(user, StringUtil.get32MD5(password), "login");
                    result.onSuccess(user);
                }

                @Override
                public void onError(int code, String errorMessage) {
                    result.onError(code, errorMessage);
                }
            });
        }

        /** Changes the current user's name or avatar (null leaves it), also in the stored login. */
        public void updateUser(String name, String avatarUrl, final Back.Callback callback) {
            ClientFactory.getInstance().updateUser(currentUser.getToken(), currentUser.getEntity().getId(), name, avatarUrl,
                    new Back.Result<UserEntity>() {
                        @Override
                        public void onSuccess(UserEntity entity) {
                            currentUser.getEntity().setName(entity.getName());
                            currentUser.getEntity().setAvatarUrl(entity.getAvatarUrl());
                            UserInfo.setCurrentInfo(currentUser, UserInfo.getPassWord(), UserInfo.getLoginType());
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            callback.onError(code, errorMessage);
                        }
                    });
        }

        /** Changes the current user's password, also in the stored login. */
        public void changePassword(String oldPassword, final String password, final Back.Callback callback) {
            ClientFactory.getInstance().changePassword(currentUser.getToken(), currentUser.getEntity().getId(), oldPassword, password,
                    new Back.Callback() {
                        @Override
                        public void onSuccess() {
                            UserInfo.setCurrentInfo(currentUser, StringUtil.get32MD5(password), UserInfo.getLoginType());
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            callback.onError(code, errorMessage);
                        }
                    });
        }

        /** Tells the other members of the session (by WeChat) of a new comment on a file. */
        public void noticeWx(String sessionId, String originSessionId, String fileId, String sessionName, String noticeType,
                             Back.Callback callback) {
            ClientFactory.getInstance().noticeWx(currentUser.getToken(), sessionId, originSessionId, fileId, sessionName, noticeType, callback);
        }

        /** The current user's key for the meeting's video channel. */
        public void getAgoraKey(String masterId, String sessionId, Back.Result<String> result) {
            ClientFactory.getInstance().getAgoraKey(currentUser.getToken(), masterId, sessionId, result);
        }

        /** Counts a minute of the channel against its master. */
        public void getAgoraCount(String masterId, String channelId, Back.Callback callback) {
            ClientFactory.getInstance().getAgoraCount(currentUser.getToken(), masterId, channelId, callback);
        }

        public void wxShareGroup(String sessionId, String type, Back.Result<WxShareEntity> result) {
            ClientFactory.getInstance().wxShareGroup(currentUser.getToken(), sessionId, type, result);
        }

        /** The current user's own session. */
        public void getSessionSingle(final Back.Result<Session> result) {
            ClientFactory.getInstance().getSessionSingle(currentUser.getToken(), new Back.Result<SessionEntity>() {
                @Override
                public void onSuccess(SessionEntity entity) {
                    result.onSuccess(currentUser.getSessions().store(entity));
                }

                @Override
                public void onError(int code, String errorMessage) {
                    result.onError(code, errorMessage);
                }
            });
        }
    }
}
