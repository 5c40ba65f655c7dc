/*
 * Robolectric tests of the word-group screen, ContentActivity. They cover playing a word (download
 * once, then play the cached file), caching a whole group, the earpiece switch, voice recording
 * with its permission flow, and copyFile. serve runs a local HTTP server that the app reaches
 * through the JVM proxy properties, and it counts requests. open starts the screen for group 1,
 * whose list has eight rows. playable registers a path with ShadowMediaPlayer so that it can be
 * prepared. network sets the active network that the app sees.
 */
package org.vv.gdwords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    /**
     * Set by serve; stopServer stops it only when a test started one.
     */
    private HttpServer server;
    /**
     * Counts every request the server gets on any path; tests compare it with the number of
     * downloads they expect.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /** The dictionary's audio service, reached through the JVM's proxy settings as the app's fixed URLs are. */
    private void serve(int status) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The body echoes the query string, so a saved file shows which word was asked for:
            // tapping apple saves "audio of q=apple".
            byte[] body = ("audio of " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            // The status is sent as given, so serve(500) fails every download while still sending
            // a body, which OKHttpUtils.save then refuses to write.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Plain-HTTP requests made through the default proxy selector then reach this server,
        // whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Cleared even when serve was never called, so no test leaves the proxy pointing at a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** The word group "食物" (apple, bread, ...), opened as the main screen opens it. */
    private ContentActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("id", "1").putExtra("title", "食物");
        // setup drives the activity through creation to resumed and visible, as a launch does.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        ListView lv = activity.findViewById(R.id.lv_content);
        // Group 1's eight words are apple, bread, rice, egg, milk, water, tea and fish, with apple
        // in row 0; the tests below rely on both.
        Ui.until(() -> lv.getAdapter().getCount() == 8);
        return activity;
    }

    /**
     * Only registers media info for the path (1000 ms long, no preparation delay); the file itself
     * is created later by a download or by the test.
     */
    private File playable(ContentActivity activity, String name) {
        File file = new File(activity.getFilesDir(), name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    private void tapWord(ContentActivity activity, int position) {
        ListView lv = activity.findViewById(R.id.lv_content);
        // Builds a fresh row view for the position and clicks it, passing the position as the item
        // id too.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected means no active network at all, so NetworkDetector reports neither a
        // connection nor Wi-Fi; type matters only when connected.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The state icon that row 0 (apple) shows on screen. */
    private int appleIcon(ContentActivity activity) {
        ListView lv = activity.findViewById(R.id.lv_content);
        ImageView icon = lv.getChildAt(0).findViewById(R.id.iv_state);
        // Reads the laid-out child rather than a new adapter view, so it sees the icon the
        // activity actually set, compared by drawable resource id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappedWordIsDownloadedCachedAndPlayed() throws Exception {
        serve(200);
        ContentActivity activity = open();
        // apple.mp3 does not exist yet; registering its path lets the player prepare it once the
        // download has written it.
        File apple = playable(activity, "apple.mp3");
        assertEquals(R.drawable.ic_play, appleIcon(activity));
        tapWord(activity, 0);
        // First tap: on the default network the file is fetched, gets the server's body, and its
        // icon changes from ic_play to ic_play_normal.
        Ui.until(() -> activity.mediaPlayer.isPlaying());
        assertEquals("audio of q=apple", new String(Files.readAllBytes(apple.toPath()), StandardCharsets.UTF_8));
        assertEquals(R.drawable.ic_play_normal, appleIcon(activity));

        // With no network, a second tap on apple must play from the cache, so the request count
        // stays at 1 and the row shows ic_playing.
        network(ConnectivityManager.TYPE_MOBILE, false);
        // reset returns the player to idle so that it can be prepared again for the second tap.
        activity.mediaPlayer.reset();
        tapWord(activity, 0);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_playing, appleIcon(activity));
        assertEquals(1, requests.get());

        // bread has no cached file and there is no network, so the only outcome is the no-network
        // toast.
        tapWord(activity, 1);
        assertEquals("无可用的网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadSaysSoAndLeavesNoFile() throws Exception {
        serve(500);
        ContentActivity activity = open();
        // A 500 reply makes save write nothing, so no apple.mp3 may exist afterwards even though a
        // body was sent.
        tapWord(activity, 0);
        Ui.until(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(activity.getFilesDir(), "apple.mp3").exists());
    }

    @Test
    public void cachingAGroupOnWifiFetchesOnlyTheMissingWords() throws Exception {
        serve(200);
        // On Wi-Fi the caching dialog's positive button starts the batch directly, with no traffic
        // warning.
        network(ConnectivityManager.TYPE_WIFI, true);
        ContentActivity activity = open();
        File apple = new File(activity.getFilesDir(), "apple.mp3");
        // A pre-cached apple with content that no server reply has; it must come through the batch
        // unchanged.
        Files.write(apple.toPath(), "cached".getBytes(StandardCharsets.UTF_8));

        shadowOf(activity).clickMenuItem(R.id.action_download);
        Ui.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Seven requests, one for each uncached word; isDownloading false means the batch has
        // ended.
        Ui.until(() -> requests.get() == 7 && !activity.isDownloading);
        for (String word : new String[]{"bread", "rice", "egg", "milk", "water", "tea", "fish"}) {
            assertTrue(word, new File(activity.getFilesDir(), word + ".mp3").exists());
        }
        assertEquals("cached", new String(Files.readAllBytes(apple.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cachingOffWifiAsksFirstAndStopsAtTheFirstFailure() throws Exception {
        // No network is set here, and the test expects the default one not to count as Wi-Fi, so a
        // second confirmation follows the first.
        serve(500);
        ContentActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        Ui.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注意，目前为非WIFI网络，下载将产生流量，是否继续？", shadowOf(confirm).getTitle().toString());
        // Nothing is fetched before the traffic warning is accepted.
        assertEquals(0, requests.get());

        Ui.tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        Ui.until(() -> "下载失败，请检查网络状态".equals(ShadowToast.getTextOfLatestToast()) && !activity.isDownloading);
        // One request only: the batch stops at its first failure, and the failed download leaves
        // no file in the directory.
        assertEquals(1, requests.get());
        assertEquals(0, activity.getFilesDir().list().length);
    }

    @Test
    public void soundModeSwitchesToTheEarpieceAndBack() throws Exception {
        ContentActivity activity = open();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The first toggle turns the speaker off and sets call mode, which sends sound to the
        // earpiece; the second toggle restores normal mode.
        shadowOf(activity).clickMenuItem(R.id.action_sound_mode);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        shadowOf(activity).clickMenuItem(R.id.action_sound_mode);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The action bar's home item closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordsAndPlaysBackTheTake() throws Exception {
        // With the permission already granted, tapping record starts recording straight away
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ContentActivity activity = open();
        // Before any recording exists, play only shows a toast that the file is missing.
        Ui.tap(activity.binding.ibPlay);
        assertEquals("录音文件不存在", ShadowToast.getTextOfLatestToast());

        // The button label flips between record_start and record_stop, and stopping shows the
        // record_tip1 toast.
        Ui.tap(activity.binding.btnRecord);
        assertEquals(activity.getString(R.string.record_stop), activity.binding.btnRecord.getText().toString());
        Ui.tap(activity.binding.btnRecord);
        assertEquals(activity.getString(R.string.record_start), activity.binding.btnRecord.getText().toString());
        assertEquals(activity.getString(R.string.record_tip1), ShadowToast.getTextOfLatestToast());

        // A one-byte take is written and registered so that the player can prepare it; a second
        // tap on play then stops playback.
        Files.write(playable(activity, "record.amr").toPath(), new byte[]{1}); // what the microphone gave
        Ui.tap(activity.binding.ibPlay);
        assertTrue(activity.mediaPlayer.isPlaying());
        Ui.tap(activity.binding.ibPlay);
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void recorderErrorAndAnUnreadableTakeLeaveTheScreenWorking() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ContentActivity activity = open();
        // The screen records with whichever recorder this field holds, as the next lines rely on;
        // this one throws from stop.
        activity.mediaRecorder = new MediaRecorder() {
            @Override
            public void stop() { // as a device's recorder does in its error state
                throw new IllegalStateException("stop() in the error state");
            }
        };
        Ui.tap(activity.binding.btnRecord);
        MediaRecorder recorder = activity.mediaRecorder;
        // Fires the error listener the screen registered; afterwards nothing may be recording and
        // play must be enabled, even though stop throws.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertFalse(activity.isRecording);
        assertTrue(activity.binding.ibPlay.isEnabled());

        // An empty take the player cannot prepare; start() on an unprepared player throws, as on a device.
        Files.write(new File(activity.getFilesDir(), "record.amr").toPath(), new byte[0]);
        // With ASSERT, a call in the wrong state throws, so tapping play on the empty take must
        // still end with nothing playing and no exception escaping the tap.
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Ui.tap(activity.binding.ibPlay);
        assertFalse(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void recordingAsksForTheMicrophoneAndADenialIsSaid() throws Exception {
        ContentActivity activity = null;
        // Runs twice on a fresh screen: first the rationale may be shown, then it may not, which
        // the test expects to be handled as a permanent denial.
        for (boolean askAgain : new boolean[]{true, false}) {
            activity = open();
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, askAgain);
            Ui.tap(activity.binding.btnRecord);
            // Without the permission, tapping record only asks for it, so the label stays at
            // record_start.
            assertEquals(activity.getString(R.string.record_start), activity.binding.btnRecord.getText().toString());
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        // The first round's toast asks the user to grant the permission; the second says it was
        // denied for good and opens the app's details settings.
        assertTrue(ShadowToast.showedToast("缺少必要的权限，请授权所需要的权限，否则无法录音"));
        assertEquals("被永久拒绝授权，请手动授予录音权限", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void copyFileReplacesTheTargetWithTheSourceBytes() throws Exception {
        // copyFile must overwrite a longer target completely, leaving none of the old five bytes,
        // and a missing source must throw IOException.
        File dir = Files.createTempDirectory("copy").toFile();
        File source = new File(dir, "a");
        File target = new File(dir, "b");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        Files.write(target.toPath(), new byte[]{9, 9, 9, 9, 9});
        ContentActivity.copyFile(source, target);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
        assertThrows(java.io.IOException.class, () -> ContentActivity.copyFile(new File(dir, "missing"), target));
    }
}
