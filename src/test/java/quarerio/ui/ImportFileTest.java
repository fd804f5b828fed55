/*
 * Tests sharing files from other apps into ImportFileActivity. share builds an
 * ACTION_SEND_MULTIPLE intent of file URIs, opens the screen, and waits until its title shows
 * completion. annWithTvs registers TVs on the stub server as Ann's devices and waits for her IM
 * connection. The tests then tap the screen's TV tiles or scan a further TV, and received checks
 * the commands the server recorded for each device. Every screen opened is kept in screens so
 * close can shut it after the test, along with Ann's IM and the stored device id, so none of them
 * carries over into the next test.
 */
package quarerio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppData;
import quarerio.common.DeviceConnect;
import quarerio.model.Session;
import quarerio.ui.activity.CaptureActivity;
import quarerio.ui.activity.ImportFileActivity;
import quarerio.ui.activity.MeetingDeviceActivity;
import quarerio.ui.fragment.MoreFileBrowseFragment;

/** Files shared from other apps into ImportFileActivity: uploaded once, shown on a connected TV. */
public class ImportFileTest extends FilesTestBase {
    /**
     * Static so that the static share can record screens; close empties it after each test.
     */
    private static final List<ImportFileActivity> screens = new ArrayList<>();

    /** Closes the screens (as their close button does) and Ann's IM, leaving nothing to run after the test. */
    @After
    public void close() {
        for (ImportFileActivity screen : screens) {
            // Tapping the close button, rather than finishing the activity directly, runs the
            // screen's own teardown, including the recurring device check that
            // sharedFileIsSentToTheConnectedTv shows is stopped.
            screen.findViewById(R.id.tv_close).performClick();
        }
        screens.clear();
        if (ann != null) {
            ann.getImBridges().disConnect();
        }
        // Clears the device id that videoOfTheFilesTabPlaysOnTheConnectedTvOrAsksForOne sets, so a
        // later test does not start with a TV already counted as connected.
        AppData.getInstance().setDeviceId("");
    }

    private static ImportFileActivity share(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files) {
            uris.add(Uri.fromFile(f));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .setClass(RuntimeEnvironment.getApplication(), ImportFileActivity.class);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        final ImportFileActivity screen = open(ImportFileActivity.class, intent);
        screens.add(screen);
        // The test waits only for the title to begin with the completion text; the full title also
        // carries a count, which twoSharedFilesAreUploadedOnceEach checks as （2/2）.
        until(() -> ((TextView) screen.findViewById(R.id.titile_name)).getText().toString().startsWith("发送完成"));
        return screen;
    }

    /** Ann with her IM connected (as the main screen's PushService does) and these TVs as her devices. */
    private void annWithTvs(String... tvs) {
        ann = newUser("Ann");
        for (String tv : tvs) {
            Got<Session> added = new Got<>();
            // The device is created for the user just made with newUser, and added.ok() is called
            // before the next device is added.
            DeviceConnect.DeviceCreate(null, tv, added);
            added.ok();
        }
        final Got<Integer> connected = new Got<>();
        // The handler runs on the main looper, and only a message whose what is 3 completes
        // connected. It is set before connect is called, so that message cannot arrive before
        // anything is listening.
        ann.getImBridges().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3) {
                    connected.onSuccess(3);
                }
            }
        });
        ann.getImBridges().connect();
        connected.ok();
    }

    private boolean received(String tv, String action, String url) {
        for (String command : server.deviceReceived(tv)) {
            // Each recorded command is JSON whose tv object holds the action and, where there is
            // one, a url.
            JSONObject sent = JSONObject.parseObject(command).getJSONObject("tv");
            // A null url matches any command with that action. Otherwise contains is used, because
            // the url appears inside a longer parameter string, as the "&url=" check in
            // sharedFileIsSentToTheConnectedTv shows.
            if (action.equals(sent.getString("action")) && (url == null || sent.getString("url").contains(url))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void twoSharedFilesAreUploadedOnceEach() throws Exception {
        ann = newUser("Ann");
        File pdf = localFile("agenda.pdf", "%PDF-1.4 agenda");
        File doc = localFile("minutes.doc", "minutes of the meeting");
        // Sharing two files at once must upload both: the title shows 2 of 2 and the server holds
        // two live files.
        ImportFileActivity first = share(pdf, doc);
        assertEquals("发送完成（2/2）", ((TextView) first.findViewById(R.id.titile_name)).getText().toString());
        String me = ann.getEntity().getId();
        assertEquals(2, serverFiles(false, me).size());
        // The size the server recorded matches the local file's byte count.
        assertEquals(pdf.length(), serverFile(false, me, "agenda.pdf").getLongValue("size"));

        // Sharing the same two files again must not add server entries; the count stays at 2.
        share(pdf, doc);
        assertEquals(2, serverFiles(false, me).size());
    }

    /** The "show on TV" mark of the screen's page for the file. */
    private static ImageView mark(ImportFileActivity screen, String name) {
        // Each shared file gets its own MoreFileBrowseFragment page; the page is matched by its
        // file's name.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (page instanceof MoreFileBrowseFragment && name.equals(((MoreFileBrowseFragment) page).getUserFileEntity().getName())) {
                return (ImageView) page.getView().findViewById(R.id.file_choese);
            }
        }
        throw new AssertionError("no page for " + name);
    }

    @Test
    public void choosingAPageMovesTheMarkOnItsOwnScreenWhenAnotherWasOpenedSince() throws Exception {
        ann = newUser("Ann");
        ImportFileActivity first = share(localFile("agenda.pdf", "%PDF-1.4 agenda"), localFile("minutes.doc", "minutes"));
        // A second screen is opened after the first, so the tap below tests that selection on the
        // first screen still applies to that screen.
        share(localFile("slides.pdf", "%PDF-1.4 slides"));
        mark(first, "minutes.doc").performClick();
        // Which mark is chosen is read from the drawable resource each ImageView was created from:
        // after the tap, agenda shows the unchosen drawable and minutes the chosen one.
        assertEquals(R.drawable.file_gototv_unchoce, shadowOf(mark(first, "agenda.pdf").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.file_gototv_choce, shadowOf(mark(first, "minutes.doc").getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharedFileIsSentToTheConnectedTv() throws Exception {
        final String tv = server.state().addDevice("Living room");
        annWithTvs(tv);
        ImportFileActivity screen = share(localFile("slides.pdf", "%PDF-1.4 slides"));
        final TextView status = (TextView) screen.findViewById(R.id.divice_status1);
        // Waits for the first TV tile's status to show 待机 before tapping the tile.
        until(() -> "待机".equals(status.getText().toString()));

        // Tapping the first tile connects to that TV and sends the uploaded file. The url the
        // server stored for the file is the one the TV must be told to open.
        screen.findViewById(R.id.ll_tv1).performClick();
        final String url = serverFile(false, ann.getEntity().getId(), "slides.pdf").getString("url");
        until(() -> received(tv, "openWhiteboard", "&url=" + url));
        assertTrue(received(tv, "connect", null));
        assertEquals("已连接中", status.getText().toString());

        // closed, its recurring device check stops
        screen.findViewById(R.id.tv_close).performClick();
        // updateHandler is private, so reflection reads it. With no pending message whose what is
        // 1 after close, the check is not scheduled again.
        Field devices = ImportFileActivity.class.getDeclaredField("updateHandler");
        devices.setAccessible(true);
        assertFalse(((Handler) devices.get(screen)).hasMessages(1));
    }

    @Test
    public void aFourthTvScannedOpensASecondPageWithItsDot() throws Exception {
        // Four TVs exist on the server; three are registered as Ann's devices and the fourth comes
        // in through the scan.
        final String[] tvs = new String[4];
        for (int i = 0; i < 4; i++) {
            tvs[i] = server.state().addDevice("TV " + i);
        }
        annWithTvs(tvs[0], tvs[1], tvs[2]);
        ImportFileActivity screen = share(localFile("slides.pdf", "%PDF-1.4 slides"));
        final ViewPager pages = (ViewPager) screen.findViewById(R.id.tv_viewPager);
        // The three registered TVs fit on one pager page.
        until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);

        screen.findViewById(R.id.title_tvscan).performClick();
        // The scan button starts CaptureActivity, and the test returns its result by hand, with
        // the fourth TV's id under the msg extra.
        Intent scan = started();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("msg", tvs[3]));
        until(() -> received(tvs[3], "connect", null));

        // The fourth TV needs a second page: the pager has two pages, shows the second one (index
        // 1), and the dot row under it holds two dots.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.tv_page_num)).getChildCount());
    }

    @Test
    public void videoOfTheFilesTabPlaysOnTheConnectedTvOrAsksForOne() {
        final String tv = server.state().addDevice("Living room");
        annWithTvs(tv);
        ListView files = filesTab();
        // cloudFile puts the video on the server directly; syncFiles pulls it into the tab, and
        // the test waits until its row appears.
        final String url = cloudFile("clip.mp4", "mp4", 10).getString("url");
        fragment().syncFiles();
        until(() -> row(files, "clip.mp4") >= 0);

        longPress(files, "clip.mp4");
        // With no device id stored, 投屏到TV opens MeetingDeviceActivity to pick a TV. The playVideo
        // command travels with it under actionMessage.
        option("投屏到TV");
        Intent pick = started();
        assertEquals(MeetingDeviceActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("playVideo", JSONObject.parseObject(pick.getStringExtra("actionMessage")).getJSONObject("tv").getString("action"));

        AppData.getInstance().setDeviceId(tv); // what connecting the TV leaves
        // With a device id stored, the same option sends playVideo, with the file's url, straight
        // to that TV.
        longPress(files, "clip.mp4");
        option("投屏到TV");
        until(() -> received(tv, "playVideo", url));
    }
}
