/*
 * Drives the app's account screens end to end under Robolectric against the stub server from
 * ServerTestBase, and checks both what the screens show and what the server stored. Each test
 * opens screens with the base class's open, then follows each started intent by reading started()
 * and opening the next screen, much as a user would move through the app. The polling helpers
 * settle the main looper until the server's asynchronous reply shows up, giving up after 15
 * seconds. The static counter phones is shared by all tests in the JVM, so every call to newPhone
 * yields a fresh account.
 */
package quarerio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.BuildConfig;
import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;



import quarerio.ServerTestBase;
import quarerio.base.PushService;
import quarerio.common.UserInfo;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;
import quarerio.model.UserFileModel;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Androidmethods;
import quarerio.ui.adapter.FragmentAdapter;
import quarerio.ui.fragment.CloudStorageFragment;
import quarerio.ui.fragment.MeetingRoomFragment;
import quarerio.ui.fragment.MyFragment;
import quarerio.ui.fragment.WorkFragment;
import stubserver.State;

/** The account screens: register, start again, log in again, forgotten password, "me", settings, push notices. */
public class AccountTest extends ServerTestBase {
    /**
     * Never reset, so phone numbers stay distinct across every test run in the same JVM and
     * registrations do not collide on the server.
     */
    private static int phones;

    /**
     * Pre-increments the counter and pads it to four digits: with phones at 0 the first call gives
     * "13700070001", the tenth "13700070010"; past 9999 the suffix grows to five digits and the
     * number to twelve.
     */
    private static String newPhone() {
        return "1370007" + String.format("%04d", ++phones);
    }

    /** Waits for the app to start an activity, and returns its intent. */
    private static Intent awaitStarted() {
        // The deadline is only checked after a settle, so at least one settle runs before fail can
        // fire; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        Intent intent;
        while ((intent = started()) == null) {
            settle();
            if (System.currentTimeMillis() > end) {
                fail("no activity started");
            }
        }
        return intent;
    }

    /**
     * Compares class names, not classes, because the intent carries only the component name of the
     * screen to start.
     */
    private static void assertScreen(Class<? extends Activity> screen, Intent intent) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static Intent launcher() {
        // Builds the intent the home screen would send, so SplashActivity runs its normal start-up
        // routing rather than a bare start.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        // Asserts the view had a click listener, so a renamed or unwired view fails here instead
        // of silently doing nothing; settle then lets the click's work run.
        assertTrue(screen.findViewById(id).performClick());
        settle();
    }

    private static View barView(Activity screen, int id) {
        // Some screens place their buttons in a custom action bar view rather than in the content
        // view, so findViewById on the activity would not find them.
        return screen.getActionBar().getCustomView().findViewById(id);
    }

    /** Asks for a code on the register screen and waits until the server has issued it. */
    private String requestCode(RegisterActivity screen, String phone) {
        // The phone must be typed before the click, since the screen refuses to ask for a code
        // without one.
        type(screen, R.id.et_register_account, phone);
        click(screen, R.id.get_code);
        long end = System.currentTimeMillis() + 15000;
        // Polls the server's own record of issued codes, so the test learns the code without any
        // SMS; the second smsCode call returns the same value the loop just saw.
        while (server.state().smsCode(phone) == null) {
            settle();
            if (System.currentTimeMillis() > end) {
                fail("no code issued");
            }
        }
        return server.state().smsCode(phone);
    }

    private static View tab(MainActivity main, int position) {
        // Goes through the pager's FragmentAdapter, so the result is the root view of the fragment
        // at that position, not of the page that happens to be shown.
        return ((FragmentAdapter) ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter()).getItem(position).getView();
    }

    private static View meTab(MainActivity main) {
        // Position 3 holds MyFragment, as the first test asserts.
        return tab(main, 3);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for the server's answer to replace the toast shown, and returns its text. */
    private static String awaitToastAfter(String shown) {
        long end = System.currentTimeMillis() + 15000;
        // Unlike the other waits this one never fails on timeout; it returns whatever toast is
        // latest, and the caller's assertEquals reports a mismatch instead.
        while (ShadowToast.getTextOfLatestToast().equals(shown) && System.currentTimeMillis() < end) {
            settle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newUserRegistersFromTheLauncherAndLandsOnTheFourTabs() {
        // With no one logged in, the splash screen routes to LoginActivity.
        open(SplashActivity.class, launcher());
        Intent login = started();
        assertScreen(LoginActivity.class, login);
        // The register link on the login screen starts RegisterActivity.
        click(open(LoginActivity.class, login), R.id.tv_login_register);
        Intent next = started();
        assertScreen(RegisterActivity.class, next);
        RegisterActivity register = open(RegisterActivity.class, next);
        String phone = newPhone();
        String code = requestCode(register, phone);

        type(register, R.id.et_register_nickname, "Nina");
        type(register, R.id.et_register_secret, "secret1");
        type(register, R.id.et_register_code, code);
        // Registration sends the code back to the server, so the MainActivity intent appears only
        // after the reply, hence awaitStarted rather than started.
        click(register, R.id.bt_register);
        Intent main = awaitStarted();
        assertScreen(MainActivity.class, main);
        assertTrue(register.isFinishing());
        // A successful registration also starts PushService.
        assertEquals(PushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Logging in on the server with the chosen password proves the account exists with that
        // password and the nickname typed.
        assertEquals("Nina", server.state().login(phone, "secret1").getString("name"));

        MainActivity screen = open(MainActivity.class, main);
        FragmentAdapter tabs = (FragmentAdapter) ((ViewPager) screen.findViewById(R.id.main_viewpager)).getAdapter();
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getItem(0) instanceof MeetingRoomFragment);
        assertTrue(tabs.getItem(1) instanceof CloudStorageFragment);
        assertTrue(tabs.getItem(2) instanceof WorkFragment);
        assertTrue(tabs.getItem(3) instanceof MyFragment);
        // Clicking the bottom tab must move the pager to page 3, where MyFragment shows the new
        // user's name.
        click(screen, R.id.tab_my);
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals("Nina", ((TextView) tabs.getItem(3).getView().findViewById(R.id.head_title_label)).getText().toString());
    }

    @Test
    public void workPagesChooseFileIsAnsweredWithThePickedFile() {
        newUser("Wes");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.tab_work);
        // Tab 2 is WorkFragment, whose page lives in a WebView.
        WebView web = findWeb(tab(main, 2));
        // The page is reported finished first, as a real load would do, before the page script
        // posts its request through the JavaScript interface.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://portal.example");
        ((Androidmethods) shadowOf(web).getJavascriptInterface("androidmethods"))
                .postMessage("{\"index\":\"f1\",\"action\":\"chooseFile\",\"params\":[\"application/pdf\"]}");
        settle();
        // The chooseFile action starts a GET_CONTENT picker for result, with the MIME type taken
        // from the first entry of params.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("application/pdf", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/plan.pdf")));
        settle();
        // The answer keeps the request's index "f1" and action, and replaces params with the
        // picked URI. The reply JSON escapes each slash as \/, and the whole JSON is then placed
        // in a quoted JavaScript string, which escapes its quotes and backslashes again, giving
        // the doubled escapes seen here.
        assertEquals("javascript:onmessage(\"{\\\"index\\\":\\\"f1\\\",\\\"action\\\":\\\"chooseFile\\\",\\\"params\\\":[\\\"content:\\\\/\\\\/media\\\\/plan.pdf\\\"]}\")",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void afterTheMainScreenIsRecreatedFilesPlusMakesAFolder() {
        String me = newUser("Rex").getEntity().getId();
        // setup followed by recreate tears the activity down and builds it again, so the test
        // exercises the fragments that Android restores rather than the ones first created.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.recreate();
        settle();
        MainActivity main = screen.get();
        click(main, R.id.tab_files);
        barView(main, R.id.right_add).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
        // The first entry of the options dialog is the new-folder choice.
        assertEquals("新建文件夹", options.getAdapter().getItem(0));
        options.performItemClick(null, 0, 0);
        // Picking that entry opens a second dialog, now the latest one, asking for the folder
        // name.
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_edit)).setText("Reports");
        name.findViewById(R.id.dialog_right).performClick();
        long end = System.currentTimeMillis() + 15000;
        ListView files = (ListView) main.findViewById(R.id.lv_files);
        // The folder appears in the list only after the server answers, so the list is polled
        // until it has an item or 15 seconds pass.
        while (files.getCount() == 0 && System.currentTimeMillis() < end) {
            settle();
        }
        assertEquals("Reports", ((UserFileModel) files.getAdapter().getItem(0)).getEntity().getName());
        // The server's own file list for this user must hold the same entry, typed as a folder.
        JSONObject folder = server.state().filesAfter(false, me, "", null, 0).get(0);
        assertEquals("Reports", folder.getString("name"));
        assertEquals("folder", folder.getString("type"));
    }

    @Test
    public void registerRefusesAnEmptyFieldAShortPasswordAndAWrongCode() {
        RegisterActivity register = open(RegisterActivity.class);
        // The checks run in a fixed order: no phone for the code button, then account, nickname,
        // password length and code on the register button, each shown as a toast.
        click(register, R.id.get_code);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        click(register, R.id.bt_register);
        assertEquals(text(R.string.Account_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        String code = requestCode(register, phone);
        click(register, R.id.bt_register);
        assertEquals(text(R.string.User_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_register_nickname, "Wes");
        // "short" has five characters and is refused; "secret1", seven, is accepted.
        type(register, R.id.et_register_secret, "short");
        click(register, R.id.bt_register);
        assertEquals(text(R.string.Password_cannot_be_short), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_register_secret, "secret1");
        click(register, R.id.bt_register);
        assertEquals(text(R.string.Code_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        // Picks a code that cannot match the one issued: if the server issued "000000" the test
        // types "000001", otherwise "000000".
        type(register, R.id.et_register_code, code.equals("000000") ? "000001" : "000000");
        click(register, R.id.bt_register);
        // Waits for the server's reply to replace the empty-code toast left by the last check.
        assertEquals("验证码错误", awaitToastAfter(text(R.string.Code_cannot_be_empty)));
        assertNull(started());
        assertFalse(register.isFinishing());
        try {
            // Login on the server must fail with fault code 101, proving no account was made with
            // the wrong code.
            server.state().login(phone, "secret1");
            fail("registered with a wrong code");
        } catch (State.Fault expected) {
            assertEquals(101, expected.code);
        }
        // its login link goes back to the login screen beneath
        click(register, R.id.tv_register_login);
        // The login link only finishes the register screen, leaving the login screen beneath it on
        // top.
        assertTrue(register.isFinishing());
    }

    @Test
    public void loggedOutUserLogsInAgainFromTheLauncher() {
        String phone = newUser("Lea").getEntity().getAccount();
        // Clearing the stored password and reloading the current user leaves the app as a
        // logged-out user would find it, with the account still remembered.
        UserInfo.clearPassWord();
        Users.getInstance().getCurrentUser().initCurrentUser();

        open(SplashActivity.class, launcher());
        Intent next = started();
        assertScreen(LoginActivity.class, next);
        LoginActivity login = open(LoginActivity.class, next);
        // The remembered account is filled in on the login screen.
        assertEquals(phone, ((EditText) login.findViewById(R.id.et_login_account)).getText().toString());
        click(login, R.id.bt_login);
        // With the account filled in and no password, the password check fires.
        assertEquals(text(R.string.Password_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login_account, "");
        type(login, R.id.et_login_secret, "wrong11");
        click(login, R.id.bt_login);
        // With the account emptied but a password typed, the account check fires.
        assertEquals(text(R.string.Account_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_login_account, phone);
        click(login, R.id.bt_login);
        // A wrong password reaches the server, whose error comes back as a toast, and no screen is
        // started.
        assertEquals("账号或密码错误", awaitToastAfter(text(R.string.Account_cannot_be_empty)));
        assertNull(started());

        type(login, R.id.et_login_secret, "secret1");
        click(login, R.id.bt_login);
        assertScreen(MainActivity.class, awaitStarted());
        assertTrue(login.isFinishing());
        assertEquals(PushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("Lea", Users.getInstance().getCurrentUser().getEntity().getName());
        // The password is kept as the 32-character MD5 hash of the plain text, not as typed.
        assertEquals(StringUtil.get32MD5("secret1"), UserInfo.getPassWord());
    }

    @Test
    public void returningUserGoesStraightToTheMainScreen() {
        CurrentUser user = newUser("Rita");
        String id = user.getEntity().getId();
        String token = user.getToken();
        // a new process: nothing in memory, only the stored login
        Users.getInstance().getCurrentUser().initCurrentUser();

        open(SplashActivity.class, launcher());
        // A stored login with a password skips the login screen entirely.
        assertScreen(MainActivity.class, started());
        assertEquals(id, Users.getInstance().getCurrentUser().getEntity().getId());
        assertEquals("Rita", Users.getInstance().getCurrentUser().getEntity().getName());
        // The restored token must still be one the server maps to the same user, and equal to the
        // token issued at registration.
        assertEquals(id, server.state().userOf(Users.getInstance().getCurrentUser().getToken()));
        assertEquals(token, Users.getInstance().getCurrentUser().getToken());
    }

    @Test
    public void forgottenPasswordIsResetAndLogsIn() {
        String phone = newUser("Fay").getEntity().getAccount();
        Users.getInstance().getCurrentUser().initCurrentUser();

        // The forgotten-password link opens RegisterActivity in a reset mode rather than a
        // separate screen.
        click(open(LoginActivity.class), R.id.tv_login_forget);
        Intent forget = started();
        assertScreen(RegisterActivity.class, forget);
        RegisterActivity screen = open(RegisterActivity.class, forget);
        assertEquals("忘记密码", ((TextView) screen.findViewById(R.id.text_title)).getText().toString());
        // In that mode the title changes and the nickname row is hidden, so no name is asked for.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_register_nickname).getVisibility());
        String code = requestCode(screen, phone);
        type(screen, R.id.et_register_secret, "newpass1");
        type(screen, R.id.et_register_code, code);
        click(screen, R.id.bt_register);

        // A successful reset logs the user straight in, storing the hash of the new password.
        assertScreen(MainActivity.class, awaitStarted());
        assertEquals(phone, Users.getInstance().getCurrentUser().getEntity().getAccount());
        assertEquals(StringUtil.get32MD5("newpass1"), UserInfo.getPassWord());
        // The new password works on the server and the old one fails with fault code 101.
        server.state().login(phone, "newpass1");
        try {
            server.state().login(phone, "secret1");
            fail("the old password still works");
        } catch (State.Fault expected) {
            assertEquals(101, expected.code);
        }
    }

    @Test
    public void meTabShowsNameAndAvatarAndOpensEachPage() throws Exception {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser user = newUser("Mia");
        // A private session between Bob and Mia with one stored message gives the contacts and
        // conversation lists something to show.
        String p2p = server.state().p2p(bob, user.getEntity().getId()).getString("id");
        server.state().storeMessage(bob, p2p, "m1", "{\"text\":\"hi Mia\"}", "text");
        // The avatar is a 7 by 5 PNG stored as a server attachment; its URL is built from the
        // attachment's id and md5, and Mia, the user logged in last, is updated to use it.
        JSONObject picture = server.state().addAttachment("me.png", "image/png", png(7, 5));
        Got<Object> avatar = new Got<>();
        Users.getInstance().getRemote().updateUser(null, "https://attachment.galtavio.com/v1/"
                + MessageFileReturn.getMD5FileUrl(picture.getString("id"), picture.getString("md5")), avatar.callback());
        // Blocks until the update call has answered without error.
        avatar.ok();

        MainActivity main = open(MainActivity.class);
        View me = meTab(main);
        assertEquals("Mia", ((TextView) me.findViewById(R.id.head_title_label)).getText().toString());
        assertEquals(user.getEntity().getAccount(), ((TextView) me.findViewById(R.id.head_detail_label)).getText().toString());
        // The avatar loads after the tab is drawn; a bitmap 7 pixels wide proves the picture came
        // from the server.
        settle();
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) me.findViewById(R.id.head_image)).getDrawable();
        assertEquals(7, shown.getBitmap().getWidth());

        // Each row or icon on the tab starts one screen; each started() call reads the intent just
        // started.
        me.findViewById(R.id.head_image).performClick();
        assertScreen(SettingActivity.class, started());
        me.findViewById(R.id.rela2).performClick();
        Intent contacts = started();
        assertScreen(ContactActivity.class, contacts);
        me.findViewById(R.id.right_chat).performClick();
        Intent conversations = started();
        assertScreen(ConversationActivity.class, conversations);
        me.findViewById(R.id.rela3).performClick();
        Intent favorite = started();
        assertScreen(StrongWebViewActivity.class, favorite);
        // The favorites and time rows open StrongWebViewActivity with fixed page URLs passed in
        // the webUrl extra.
        assertEquals("https://portal.example/#/nodify/favorite.html", favorite.getStringExtra("webUrl"));
        me.findViewById(R.id.rela4).performClick();
        assertEquals("https://portal.example/#/account/av/time.html", started().getStringExtra("webUrl"));
        me.findViewById(R.id.rela8).performClick();
        Intent about = started();
        assertScreen(WebViewActivity.class, about);
        // The about row opens WebViewActivity instead, with its URL under the url key.
        assertEquals("https://www.about.example/col.jsp?id=119", about.getExtras().getString("url"));
        // each page opens: Bob among the contacts, his message among the conversations
        ListView contactList = (ListView) open(ContactActivity.class, contacts).findViewById(R.id.lv_conversation);
        // The contacts list shows Bob by name, since the shared session makes him a contact.
        assertEquals("Bob", contactList.getAdapter().getItem(0));
        ConversationActivity conversationScreen = open(ConversationActivity.class, conversations);
        // The conversation screen's action bar button opens the file message list.
        conversationScreen.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        assertScreen(FileMessageListActivity.class, started());
        ListView conversationList = (ListView) conversationScreen.findViewById(R.id.lv_conversation);
        assertEquals(1, conversationList.getAdapter().getCount());
        assertTrue(conversationList.getAdapter().getItem(0).toString().contains("hi Mia"));
        // Tapping the only conversation opens the chat for the Bob and Mia session, identified by
        // the sessionid extra.
        conversationList.performItemClick(null, 0, 0);
        Intent chat = awaitStarted();
        assertScreen(ChatActivity.class, chat);
        assertEquals(p2p, chat.getStringExtra("sessionid"));
        open(StrongWebViewActivity.class, favorite);
        open(WebViewActivity.class, about);

        // MyActivity carries the same header and rows as the me tab, with rela1 and rela2 opening
        // settings and contacts.
        MyActivity older = open(MyActivity.class);
        assertEquals("Mia", ((TextView) older.findViewById(R.id.head_title_label)).getText().toString());
        click(older, R.id.rela1);
        assertScreen(SettingActivity.class, started());
        click(older, R.id.rela2);
        assertScreen(ContactActivity.class, started());
    }

    @Test
    public void checkForUpdatesAsksTheServerAndOffersANewerVersion() {
        newUser("Uma");
        View me = meTab(open(MainActivity.class));
        // Publishing the version the app already has must produce the up-to-date toast and no
        // dialog; the expected text holds only while the build's version name is 1.40.
        server.state().publishVersion(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "http://download.example/quarerio-1.40.apk");
        me.findViewById(R.id.rela11).performClick();
        settle();
        assertEquals("当前版本 1.40 已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // One version code higher makes the server's answer newer, so the app offers it in a
        // dialog titled with the new version name.
        server.state().publishVersion(BuildConfig.VERSION_CODE + 1, "1.41", "http://download.example/quarerio-1.41.apk");
        me.findViewById(R.id.rela11).performClick();
        settle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.41", shadowOf(offer).getTitle().toString());
        // Accepting the offer hands the APK URL to an ACTION_VIEW intent, leaving the download to
        // whatever handles that URL.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent download = started();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://download.example/quarerio-1.41.apk", download.getDataString());
    }

    @Test
    public void settingsChangeNameAndPasswordThenLogOutToTheStart() {
        CurrentUser user = newUser("Sam");
        String phone = user.getEntity().getAccount();
        MainActivity main = open(MainActivity.class);
        View me = meTab(main);
        // Tapping the name on the me tab opens the settings screen.
        me.findViewById(R.id.head_title_label).performClick();
        Intent settingsIntent = started();
        SettingActivity settings = open(SettingActivity.class, settingsIntent);

        click(settings, R.id.rela2);
        Intent nameIntent = started();
        assertScreen(PersonalInfoModifyActivity.class, nameIntent);
        PersonalInfoModifyActivity name = open(PersonalInfoModifyActivity.class, nameIntent);
        type(name, R.id.et_modify, "Samuel");
        // Saving goes to the server, and the screen finishes only once the server accepts, which
        // awaitFinish waits for.
        barView(name, R.id.tv_right_oper).performClick();
        awaitFinish(name);
        assertEquals("Samuel", server.state().user(user.getEntity().getId()).getString("name"));
        // Robolectric does not pass a finished screen's result back, so it is handed to settings
        // by hand, which then shows the new name.
        shadowOf(settings).receiveResult(nameIntent, Activity.RESULT_OK, shadowOf(name).getResultIntent());
        assertEquals("Samuel", ((TextView) settings.findViewById(R.id.head_title_label)).getText().toString());
        // back on the "me" tab
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Samuel", ((TextView) me.findViewById(R.id.head_title_label)).getText().toString());

        click(settings, R.id.rela4);
        Intent passwordIntent = started();
        PersonalInfoModifyActivity password = open(PersonalInfoModifyActivity.class, passwordIntent);
        // The same modify screen, opened from rela4, shows old and new password fields.
        type(password, R.id.et_old_password, "secret1");
        type(password, R.id.et_new_password, "changed1");
        barView(password, R.id.tv_right_oper).performClick();
        awaitFinish(password);
        // The server accepts the new password, and the stored hash follows it.
        server.state().login(phone, "changed1");
        assertEquals(StringUtil.get32MD5("changed1"), UserInfo.getPassWord());

        click(settings, R.id.bt_outlogin);
        // Logging out finishes settings and starts SplashActivity, clearing the stored password
        // but keeping the account, so the splash screen next routes to login.
        assertTrue(settings.isFinishing());
        Intent start = started();
        assertScreen(SplashActivity.class, start);
        assertEquals("", UserInfo.getPassWord());
        assertEquals(phone, UserInfo.getAccount());
        open(SplashActivity.class, start);
        assertScreen(LoginActivity.class, started());
    }

    /**
     * Polls until the screen finishes; on timeout the failure message carries the latest toast,
     * which usually holds the server's reason for refusing.
     */
    private static void awaitFinish(Activity screen) {
        long end = System.currentTimeMillis() + 15000;
        while (!screen.isFinishing()) {
            settle();
            if (System.currentTimeMillis() > end) {
                fail("screen still open: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void pushWithAPnsPayloadIsShownAsANotice() {
        // A push whose pns field carries a msg becomes a notice titled with the app name and
        // showing msg as its text.
        push("{\"pns\":{\"msg\":\"会议即将开始\",\"payload\":{}}}");
        Notification notice = noticeTitled(RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertNotNull(notice);
        assertEquals("会议即将开始", notice.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice opens SplashActivity, which then routes as at a normal start.
        assertScreen(SplashActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
    }

    @Test
    public void messagePushInTheBackgroundIsANoticeThatOpensTheChatThroughTheLauncher() {
        String bob = newUser("Bob").getEntity().getId();
        String mia = newUser("Mia").getEntity().getId();
        String p2p = server.state().p2p(bob, mia).getString("id");
        // The msg field is itself JSON naming the sender and, in syncs, the session as "p_"
        // followed by the session id; the payload's sync type "1" marks it as a message.
        String msg = "{\"from\":\"" + bob + "\",\"message\":{\"syncs\":[{\"sessionId\":\"p_" + p2p + "\"}]}}";
        JSONObject pns = new JSONObject();
        pns.put("msg", msg);
        pns.put("payload", JSON.parseObject("{\"syncs\":[{\"type\":\"1\"}]}"));
        // with a screen of the app in front, the screen shows it: no message notice
        ActivityController<SettingActivity> front = Robolectric.buildActivity(SettingActivity.class).setup();
        push("{\"pns\":" + pns.toJSONString() + "}");
        settle();
        assertNull(noticeTitled("Bob"));
        // Pausing that screen puts the app in the background; the same push then raises a notice
        // titled with the sender's name, which can take a server round trip, hence the poll.
        front.pause();
        push("{\"pns\":" + pns.toJSONString() + "}");

        Notification notice = null;
        long end = System.currentTimeMillis() + 15000;
        while ((notice = noticeTitled("Bob")) == null && System.currentTimeMillis() < end) {
            settle();
        }
        assertNotNull(notice);
        Intent tapped = shadowOf(notice.contentIntent).getSavedIntent();
        assertScreen(SplashActivity.class, tapped);
        open(SplashActivity.class, tapped);
        // started together: the chat on top of the main screen
        Intent first = started();
        Intent second = started();
        Intent chat = ChatActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        assertScreen(MainActivity.class, chat == first ? second : first);
        assertScreen(ChatActivity.class, chat);
        // The chat receives the session id, the sender's id and name taken from the push.
        assertEquals(p2p, chat.getStringExtra("sessionid"));
        assertEquals(bob, chat.getStringExtra("otheruserId"));
        assertEquals("Bob", chat.getStringExtra("name"));
    }

    private static void push(String message) {
        // Sends the push broadcast the app's receiver listens for, with the raw JSON under
        // message_string, then settles so the receiver and anything it starts can run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
                .putExtra("message_string", message));
        settle();
    }

    private static Notification noticeTitled(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notice whose title matches, or null; calling equals on title avoids a
        // failure on notices with no title.
        for (Notification notice : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notice.extras.getString(Notification.EXTRA_TITLE))) {
                return notice;
            }
        }
        return null;
    }
}
