/*
 * Creates whiteboards for one current user through chains of asynchronous callbacks. The outer
 * object holds the user and lazily builds a single Remote. Remote creates a private group session
 * tagged as a whiteboard, adds the user to it as master, then registers the board under that
 * session id. createBlankWb adds a generated name and a first page, so the caller gets the board
 * only after every remote step succeeds; each failure shows a toast and is passed on with its
 * code.
 */
package quarerio.manage;

import com.alibaba.fastjson.JSONObject;
import com.y2w.uikit.utils.ToastUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import quarerio.base.AppContext;
import quarerio.base.ClientFactory;
import quarerio.entities.WhiteBoadEntity;
import quarerio.entities.WhiteBoadPageEntity;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.service.Back;

public class WhiteBoard {
    private Remote remote;
    private String TAG = WhiteBoard.class.getSimpleName();

     private CurrentUser user;
     public WhiteBoard(CurrentUser user){
          this.user = user;
     }
     public CurrentUser getUser() {
          return user;
     }


    /**
     * Built on the first call and reused afterwards, so every caller shares one Remote bound to
     * this board.
     */
    public Remote getRemote() {
       if (remote == null){
           remote = new Remote(this);
       }
       return remote ;
   }

    /**
     * As an inner class, its methods read the enclosing object's user for the token and member
     * details.
     */
    public class Remote implements Serializable {
        private  WhiteBoard whiteBoard;

        public Remote(WhiteBoard whiteBoard){
            this.whiteBoard = whiteBoard;
        }
        
        //建立默认白板
        public void addWhiteboard(String name, final Back.Result<WhiteBoadEntity> resultCallback) {
            // The extend JSON with type whiteboard marks the new session as a whiteboard; each
            // later step starts only inside the previous step's onSuccess.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type","whiteboard");
            Users.getInstance().getCurrentUser().getSessions().getRemote().sessionCreate(name, "private", EnumManage.SessionType.group.toString(), "", "true", jsonObject.toJSONString(), new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    // Once the session exists, the current user joins it as an active master;
                    // board registration waits for this join to succeed.
                    session.getMembers().getRemote().sessionMemberAdd(user.getEntity().getId(), user.getEntity().getName(), EnumManage.GroupRole.master.toString(), user.getEntity().getAvatarUrl(), EnumManage.UserStatus.active.toString(), new Back.Result<SessionMember>() {
                        @Override
                        public void onSuccess(SessionMember sessionmember) {
                            // The board is tied to the new session's id; resultCallback goes
                            // straight to the client, so this step's outcome reaches the caller
                            // without a toast from this class.
                            ClientFactory.getInstance().addWhiteBoard(user.getToken(), session.getEntity().getId(),user.getEntity().getId(),name, "normal"
                                    ,"","","","","{}", resultCallback);
                        }

                        @Override
                        public void onError(int code, String error) {
                            ToastUtil.ToastMessage(AppContext.getAppContext(), "创建失败");
                            resultCallback.onError(code, error);
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.ToastMessage(AppContext.getAppContext(), "创建失败");
                    resultCallback.onError(code, error);
                }
            });
        }

        //为已经存在的白板创建页面
        public  void addWhiteboardPage(String whiteboardId, String index, String width, String height, String type, String extend, final Back.Result<WhiteBoadPageEntity> resultCallback){
            // Passes straight through with the user's token; index and sizes stay strings as
            // given.
            ClientFactory.getInstance().addWhiteBoardPage(user.getToken(), whiteboardId,index, width, height, type, extend ,resultCallback);
        }

        //建立空白白板
        public void createBlankWb(final Back.Result<WhiteBoadEntity> resultCallback) {
            //默认名称+创建日期（YYMMDD）+3位随机数
            String wbName = "白板";
            // The eight-digit date drops its first two digits below, leaving six; with three
            // random digits from 0 to 9, a name is 白板, six date digits, say 704, then .wb.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String normdate = sdf.format(new Date());
            wbName += normdate.substring(2);
            Random rand = new Random();
            for (int i = 0; i < 3; i++) {
                wbName += rand.nextInt(10);
            }
            String whiteboardName = wbName + ".wb";
            addWhiteboard(whiteboardName, new Back.Result<WhiteBoadEntity>() {
                @Override
                public void onSuccess(final WhiteBoadEntity whiteBoardEntity) {
                    // The first page gets index 0 at 1920 by 1080 with empty extend JSON; the
                    // success result carries the board entity, not the page.
                    addWhiteboardPage(whiteBoardEntity.getId(),"0", "1920", "1080", "normal", "{}", new Back.Result<WhiteBoadPageEntity>() {
                        @Override
                        public void onSuccess(WhiteBoadPageEntity whiteBoadPageEntity) {
                            resultCallback.onSuccess(whiteBoardEntity);
                        }

                        @Override
                        public void onError(int code, String error) {
                            // The board already exists without its page; the caller is told.
                            ToastUtil.ToastMessage(AppContext.getAppContext(), "创建失败");
                            resultCallback.onError(code, error);
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.ToastMessage(AppContext.getAppContext(), "创建失败");
                    resultCallback.onError(code, error);
                }
            });
        }
    }
}
