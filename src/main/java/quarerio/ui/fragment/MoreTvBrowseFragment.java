/*
 * Shows up to three TV devices from a list of SortModel entries as tappable rows, and starts
 * connect or disconnect requests for them. newInstance stores the list by reference. onCreateView
 * binds each of the first three entries to its row through setTv1View, setTv2View or setTv3View,
 * and adds a click listener that branches on the entry's status string. Connecting runs through
 * getdeviceconnect and then connectToDevice; disconnecting runs through askCloseDevice. Each
 * request is a command sent over a p2p session with the device, and each path posts a message with
 * what 2 and a device id to updateHandler, which must be set before any row is tapped.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.y2w.uikit.utils.pinyinutils.SortModel;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.LogFileUtil;

import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.service.Back;
import quarerio.ui.activity.ImportFileActivity;
import quarerio.ui.dialog.Y2wSelectDialog;

public class MoreTvBrowseFragment extends Fragment {
    private Activity activity;
    /**
     * Static, so it is shared by every instance and replaced by each newInstance call.
     */
    private static AppContext appContext;

    private LinearLayout ll_tv1;
    private ImageView divice_icon1;
    private TextView divice_name1;
    private TextView divice_status1;

    private LinearLayout ll_tv2;
    private ImageView divice_icon2;
    private TextView divice_name2;
    private TextView divice_status2;

    private LinearLayout ll_tv3;
    private ImageView divice_icon3;
    private TextView divice_name3;
    private TextView divice_status3;

    /**
     * Holds the dialog built by the latest askCloseDevice or getdeviceconnect call; each call
     * replaces it.
     */
    private Y2wSelectDialog deviceConnectDialog;
    /**
     * Entries 0, 1 and 2 feed rows 1, 2 and 3; entries past index 2 are never shown. Their status,
     * connector and extend fields are overwritten in place by the setTvNView methods and
     * connectToDevice.
     */
    private List<SortModel> tmpsourceDataList;
    /**
     * Receives every what-2 message this fragment sends, with a device id in obj; handling it is
     * up to the caller.
     */
    private Handler updateHandler;

    /**
     * The arguments bundle is left empty, so the list lives only in the instance field set here
     * and the handler only in what setUpdateHandler sets.
     */
    public static MoreTvBrowseFragment newInstance(
            Activity _activity, AppContext _appContext,
            List<SortModel> tmpsourceDataList) {
        // The activity is the one the fragment is shown in, set when its view is made.
        appContext = _appContext;
        MoreTvBrowseFragment newFragment = new MoreTvBrowseFragment();
        newFragment.setTmpsourceDataList(tmpsourceDataList);
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    public void setTmpsourceDataList(List<SortModel> tmpsourceDataList) {
        this.tmpsourceDataList = tmpsourceDataList;
    }

    public List<SortModel> getTmpsourceDataList() {
        return tmpsourceDataList;
    }

    public void setUpdateHandler(Handler updateHandler) {
        this.updateHandler = updateHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cached here because getdeviceconnect casts it to ImportFileActivity, so the fragment
        // must be hosted by that activity.
        activity = getActivity();
        View view = inflater.inflate(R.layout.tvbrowser_fragment, container,
                false);
        ll_tv1 = (LinearLayout) view.findViewById(R.id.ll_tv1);
        divice_icon1 = (ImageView) view.findViewById(R.id.divice_icon1);
        divice_name1 = (TextView) view.findViewById(R.id.divice_name1);
        divice_status1 = (TextView) view.findViewById(R.id.divice_status1);
        ll_tv2 = (LinearLayout) view.findViewById(R.id.ll_tv2);
        divice_icon2 = (ImageView) view.findViewById(R.id.divice_icon2);
        divice_name2 = (TextView) view.findViewById(R.id.divice_name2);
        divice_status2 = (TextView) view.findViewById(R.id.divice_status2);
        ll_tv3 = (LinearLayout) view.findViewById(R.id.ll_tv3);
        divice_icon3 = (ImageView) view.findViewById(R.id.divice_icon3);
        divice_name3 = (TextView) view.findViewById(R.id.divice_name3);
        divice_status3 = (TextView) view.findViewById(R.id.divice_status3);

        // A row is bound only when its entry exists; with a two-entry list, rows 1 and 2 are
        // filled and row 3 keeps whatever state the layout gives it.
        if (tmpsourceDataList != null && tmpsourceDataList.size() > 0) {
            setTv1View(tmpsourceDataList.get(0));
            ll_tv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Status is read at tap time, not bind time, so updates from setTv1View or
                    // connectToDevice count; a status such as "4" matches no branch and the tap
                    // does nothing.
                    String status = tmpsourceDataList.get(0).getStatus();
                    if (status.equals("0")) {
                        getdeviceconnect(tmpsourceDataList.get(0), divice_status1);
                    } else if (status.equals("1")) {
                        // askCloseDevice does nothing unless the current user is this device's
                        // connector.
                        askCloseDevice(tmpsourceDataList.get(0).getName(), tmpsourceDataList.get(0).getUserId(), tmpsourceDataList.get(0).getConnector());
                    } else if (status.equals("2")) {
                        ToastUtil.ToastMessage(activity, "未检出到设备连接，请检查设备是否连接");
                    } else if (status.equals("3")) {
                        ToastUtil.ToastMessage(activity, "正在获取设备连接状态..");
                    }
                }
            });
        }

        // Same dispatch as row 1, using entry 1 and divice_status2.
        if (tmpsourceDataList != null && tmpsourceDataList.size() > 1) {
            setTv2View(tmpsourceDataList.get(1));
            ll_tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String status = tmpsourceDataList.get(1).getStatus();
                    if (status.equals("0")) {
                        getdeviceconnect(tmpsourceDataList.get(1), divice_status2);
                    } else if (status.equals("1")) {
                        askCloseDevice(tmpsourceDataList.get(1).getName(), tmpsourceDataList.get(1).getUserId(), tmpsourceDataList.get(1).getConnector());
                    } else if (status.equals("2")) {
                        ToastUtil.ToastMessage(activity, "未检出到设备连接，请检查设备是否连接");
                    } else if (status.equals("3")) {
                        ToastUtil.ToastMessage(activity, "正在获取设备连接状态..");
                    }
                }
            });
        }

        // Same dispatch as row 1, using entry 2 and divice_status3.
        if (tmpsourceDataList != null && tmpsourceDataList.size() > 2) {
            setTv3View(tmpsourceDataList.get(2));

            ll_tv3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    String status = tmpsourceDataList.get(2).getStatus();
                    if (status.equals("0")) {
                        getdeviceconnect(tmpsourceDataList.get(2), divice_status3);
                    } else if (status.equals("1")) {
                        askCloseDevice(tmpsourceDataList.get(2).getName(), tmpsourceDataList.get(2).getUserId(), tmpsourceDataList.get(2).getConnector());
                    } else if (status.equals("2")) {
                        ToastUtil.ToastMessage(activity, "未检出到设备连接，请检查设备是否连接");
                    } else if (status.equals("3")) {
                        ToastUtil.ToastMessage(activity, "正在获取设备连接状态..");
                    }
                }
            });
        }
        return view;
    }

    /**
     * Acts only when the current user's id equals connector; otherwise returns without a dialog.
     * Cancel writes DeviceId back into AppData. Confirm clears it, posts what 2 at once, then
     * looks up the p2p session and sends a ChannelClose command stamped with that session's
     * message timestamp. Neither the send's return code nor a lookup error is acted on.
     */
    private void askCloseDevice(String DeviceName,final String DeviceId,String connector){
        if (Users.getInstance().getCurrentUser().getEntity().getId().equals(connector)){
            deviceConnectDialog = new Y2wSelectDialog(activity);
            deviceConnectDialog.setTitle("断开TV连接");
            deviceConnectDialog.setcontent("当前正连接到\"" + DeviceName + "\",是否断开？");
            deviceConnectDialog.setLeftOnClick("取消", new Back.ListenBack() {
                @Override
                public void onListenBack(View v) {
                    // Restores the device id so AppData still names this device after the user
                    // backs out.
                    AppData.getInstance().setDeviceId(DeviceId);
                }
            });
            deviceConnectDialog.setRightOnClick("断开", new Back.ListenBack() {
                @Override
                public void onListenBack(View v) {

                    // Cleared before the close command is sent, so AppData shows no device even if
                    // the lookup later fails.
                    AppData.getInstance().setDeviceId("");
                    Message msgdelay = new Message();
                    msgdelay.what = 2;
                    msgdelay.obj = DeviceId;
                    // Posted before the session lookup starts, so the handler hears of the
                    // disconnect whatever the lookup returns.
                    updateHandler.sendMessage(msgdelay);
                    Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(DeviceId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                        @Override
                        public void onSuccess(final Session session) {
                            //断开连接
                            String message = CmdBuilder.ChannelClose("", session.getMessages().getTimeStamp());
                            Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                                @Override
                                public void onReturnCode(int code, IMSession imsession, String error) {
                                }
                            });
                        }

                        @Override
                        public void onError(int error, String message) {
                        }
                    });
                }
            });
        }
    }


    /**
     * Asks the host activity which device is connected now. If one is, a dialog offers to swap:
     * confirm closes that connection the same way askCloseDevice does, then connects to sortModel.
     * If the id is empty, it connects at once with no dialog.
     */
    public void getdeviceconnect(final SortModel sortModel, final TextView divice_status) {
        final String connectDevice = ((ImportFileActivity) activity).getConnectDevice();
        if (!StringUtil.isEmpty(connectDevice)) {
            SortModel sortModel1 = ((ImportFileActivity) activity).getCurrentSortModel();
            // Fallback label, used when the host has no current SortModel.
            String name = "其它TV";
            if (sortModel1 != null)
                name = sortModel1.getName();
            deviceConnectDialog = new Y2wSelectDialog(activity);
            deviceConnectDialog.setTitle("更换TV连接");
            deviceConnectDialog.setcontent("当前正连接到\"" + name + "\",是否断开并连接到新的TV");
            deviceConnectDialog.setLeftOnClick("取消", new Back.ListenBack() {
                @Override
                public void onListenBack(View v) {
                }
            });
            deviceConnectDialog.setRightOnClick("更换", new Back.ListenBack() {
                @Override
                public void onListenBack(View v) {

                    AppData.getInstance().setDeviceId("");
                    Message msgdelay = new Message();
                    msgdelay.what = 2;
                    // Carries the previously connected device's id, not the new one's, so the
                    // handler learns which device is being dropped.
                    msgdelay.obj = connectDevice;
                    updateHandler.sendMessage(msgdelay);
                    Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(connectDevice, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                        @Override
                        public void onSuccess(final Session session) {
                            //断开连接
                            String message = CmdBuilder.ChannelClose("", session.getMessages().getTimeStamp());
                            Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                                @Override
                                public void onReturnCode(int code, IMSession imsession, String error) {
                                }
                            });
                        }

                        @Override
                        public void onError(int error, String message) {
                        }
                    });
                    // Runs right after the close lookup starts, without waiting for it, so the
                    // close and connect requests go ahead independently.
                    connectToDevice(sortModel, divice_status);
                }
            });
        } else {
            connectToDevice(sortModel, divice_status);
        }
    }

    /**
     * Marks the entry busy and shows the busy text on the given row label before any network work.
     * It then looks up a p2p session with the device. On success it sends a ChannelConnect command
     * and schedules a what-2 message 10000 ms later. On error it shows a toast and posts what 2 at
     * once.
     */
    public void connectToDevice(final SortModel sortModel, final TextView divice_status) {
        // Status "4" matches none of the click branches, so more taps on this row do nothing until
        // a setTvNView call replaces the status.
        sortModel.setStatus("4");
        sortModel.setExtend("正在连接中");
        divice_status.setText(sortModel.getExtend());
        final String otherId = sortModel.getUserId();
        // Writes a progress line to the scan log file and records a "connect_tv" analytics event.
        LogFileUtil.writeTxtFile("开始连接", "scan.txt");
        MobclickAgent.onEvent(activity, "connect_tv");
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                Message msgdelay = new Message();
                msgdelay.what = 2;
                msgdelay.obj = otherId;
                // Delayed 10000 ms whether or not the send succeeds; a session found at t=0
                // triggers the handler at about t=10 s.
                updateHandler.sendMessageDelayed(msgdelay, 10000);
                // Stamped with the session's message timestamp, as the close command is.
                String message = CmdBuilder.ChannelConnect("", session.getMessages().getTimeStamp());
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int code, IMSession imsession, String error) {


                    }
                });
            }

            @Override
            public void onError(int error, String message) {
                // Posted at once, unlike the success path, so the handler is not left waiting 10
                // seconds after a failed lookup.
                ToastUtil.ToastMessage(activity, "连接设备失败");
                Message msgdelay = new Message();
                msgdelay.what = 2;
                msgdelay.obj = otherId;
                updateHandler.sendMessage(msgdelay);
            }
        });
    }


    /**
     * Copies status, connector and extend, but not the name, into entry 0, so the row 1 click
     * listener sees the new state. The entry must exist and onCreateView must have run. Status "0"
     * gives the online icon and an accent text color. Status "1" gives the online icon; the text
     * color depends on whether the current user is the connector. Status "2" or any other value
     * gives the offline icon and a muted color.
     */
    public void setTv1View(SortModel sortModel) {
        tmpsourceDataList.get(0).setStatus(sortModel.getStatus());
        tmpsourceDataList.get(0).setConnector(sortModel.getConnector());
        tmpsourceDataList.get(0).setExtend(sortModel.getExtend());
        ll_tv1.setVisibility(View.VISIBLE);
        // Reset on every call, so a row the current user no longer connects to loses the stroked
        // background from an earlier bind.
        ll_tv1.setBackgroundResource(R.drawable.bar_edit_bg);
        divice_name1.setText(sortModel.getName());
        if (sortModel.getStatus().equals("0")) {
            divice_icon1.setImageResource(R.drawable.device_tv_online);
            divice_status1.setText(sortModel.getExtend());
            divice_status1.setTextColor(Color.parseColor("#2fb3ff"));
        } else if (sortModel.getStatus().equals("1")) {
            divice_icon1.setImageResource(R.drawable.device_tv_online);
            divice_status1.setText(sortModel.getExtend());
            // Only the connecting user sees a separate color and a stroked row; for other users a
            // busy device looks like status "0".
            if (Users.getInstance().getCurrentUser().getEntity().getId().equals(sortModel.getConnector())) {
                divice_status1.setTextColor(Color.parseColor("#16c727"));
                ll_tv1.setBackgroundResource(R.drawable.bar_edit_stroke_bg);
            } else {
                divice_status1.setTextColor(Color.parseColor("#2fb3ff"));
            }
        } else if (sortModel.getStatus().equals("2")) {
            divice_icon1.setImageResource(R.drawable.device_tv_offline);
            divice_status1.setText(sortModel.getExtend());
            divice_status1.setTextColor(Color.parseColor("#999999"));
        } else {
            divice_icon1.setImageResource(R.drawable.device_tv_offline);
            divice_status1.setText(sortModel.getExtend());
            divice_status1.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Same as setTv1View, applied to entry 1 and row 2.
     */
    public void setTv2View(SortModel sortModel) {
        tmpsourceDataList.get(1).setStatus(sortModel.getStatus());
        tmpsourceDataList.get(1).setConnector(sortModel.getConnector());
        tmpsourceDataList.get(1).setExtend(sortModel.getExtend());
        ll_tv2.setVisibility(View.VISIBLE);
        ll_tv2.setBackgroundResource(R.drawable.bar_edit_bg);
        divice_name2.setText(sortModel.getName());
        if (sortModel.getStatus().equals("0")) {
            divice_icon2.setImageResource(R.drawable.device_tv_online);
            divice_status2.setText(sortModel.getExtend());
            divice_status2.setTextColor(Color.parseColor("#2fb3ff"));
        } else if (sortModel.getStatus().equals("1")) {
            divice_icon2.setImageResource(R.drawable.device_tv_online);
            divice_status2.setText(sortModel.getExtend());
            if (Users.getInstance().getCurrentUser().getEntity().getId().equals(sortModel.getConnector())) {
                divice_status2.setTextColor(Color.parseColor("#16c727"));
                ll_tv2.setBackgroundResource(R.drawable.bar_edit_stroke_bg);
            } else {
                divice_status2.setTextColor(Color.parseColor("#2fb3ff"));
            }
        } else if (sortModel.getStatus().equals("2")) {
            divice_icon2.setImageResource(R.drawable.device_tv_offline);
            divice_status2.setText(sortModel.getExtend());
            divice_status2.setTextColor(Color.parseColor("#999999"));
        } else {
            divice_icon2.setImageResource(R.drawable.device_tv_offline);
            divice_status2.setText(sortModel.getExtend());
            divice_status2.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Same as setTv1View, applied to entry 2 and row 3.
     */
    public void setTv3View(SortModel sortModel) {
        tmpsourceDataList.get(2).setStatus(sortModel.getStatus());
        tmpsourceDataList.get(2).setConnector(sortModel.getConnector());
        tmpsourceDataList.get(2).setExtend(sortModel.getExtend());
        ll_tv3.setVisibility(View.VISIBLE);
        ll_tv3.setBackgroundResource(R.drawable.bar_edit_bg);
        divice_name3.setText(sortModel.getName());
        if (sortModel.getStatus().equals("0")) {
            divice_icon3.setImageResource(R.drawable.device_tv_online);
            divice_status3.setText(sortModel.getExtend());
            divice_status3.setTextColor(Color.parseColor("#2fb3ff"));
        } else if (sortModel.getStatus().equals("1")) {
            divice_icon3.setImageResource(R.drawable.device_tv_online);
            divice_status3.setText(sortModel.getExtend());
            if (Users.getInstance().getCurrentUser().getEntity().getId().equals(sortModel.getConnector())) {
                divice_status3.setTextColor(Color.parseColor("#16c727"));
                ll_tv3.setBackgroundResource(R.drawable.bar_edit_stroke_bg);
            } else {
                divice_status3.setTextColor(Color.parseColor("#2fb3ff"));
            }
        } else if (sortModel.getStatus().equals("2")) {
            divice_icon3.setImageResource(R.drawable.device_tv_offline);
            divice_status3.setText(sortModel.getExtend());
            divice_status3.setTextColor(Color.parseColor("#999999"));
        } else {
            divice_icon3.setImageResource(R.drawable.device_tv_offline);
            divice_status3.setText(sortModel.getExtend());
            divice_status3.setTextColor(Color.parseColor("#999999"));
        }
    }

}
