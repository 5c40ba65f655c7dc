/*
 * Robolectric tests of the launcher screen and the screens it opens: the catalogue list with its
 * sub-group grids, the word group a tap starts, the warning for a build with another signature,
 * the quiz, settings, about, agreement and privacy screens from the menu, and the exit dialog.
 * launch gives the package a three-byte signature, starts MainActivity and expects a filled
 * catalogue before returning.
 */
package org.vv.gdwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.vv.business.ContentUtils;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the launcher as a device would run a build that is not signed with the official key. */
    private MainActivity launch() throws InterruptedException {
        MainActivity activity = signedByOthers().setup().get();
        ListView lv = activity.findViewById(R.id.lv_catelog);
        Ui.until(() -> lv.getAdapter().getCount() > 0);
        return activity;
    }

    private ActivityController<MainActivity> signedByOthers() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's recorded signatures are replaced before the activity is built, so the
        // check made at startup sees them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        return Robolectric.buildActivity(MainActivity.class);
    }

    private Intent menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        // The intent that the menu item started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void catalogueListsGroupsWithTheirSubGroupsAndATapOpensTheWordGroup() throws Exception {
        MainActivity activity = launch();
        ListView lv = activity.findViewById(R.id.lv_catelog);
        // Two groups; the first, 日常生活, has two sub-groups, and the second of them is 家居.
        assertEquals(2, lv.getAdapter().getCount());
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("日常生活", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        GridView grid = row.findViewById(R.id.gv_sub);
        assertEquals(2, grid.getAdapter().getCount());
        android.view.View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("家居", ((TextView) cell.findViewById(R.id.tv_sub_name)).getText().toString());

        // Tapping a cell starts the word screen, with the sub-group's id and name as the extras id
        // and title.
        grid.performItemClick(cell, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("id"));
        assertEquals("家居", intent.getStringExtra("title"));

        // Opening that intent shows title 家居 and sub-group 2's eight words, with house / 房子 first.
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        ListView words = content.findViewById(R.id.lv_content);
        Ui.until(() -> words.getAdapter().getCount() > 0);
        assertEquals("家居", content.getSupportActionBar().getTitle().toString());
        assertEquals(8, words.getAdapter().getCount());
        android.view.View wordRow = words.getAdapter().getView(0, null, words);
        assertEquals("house", ((TextView) wordRow.findViewById(R.id.tv_sh)).getText().toString());
        assertEquals("房子", ((TextView) wordRow.findViewById(R.id.tv_ch)).getText().toString());
        // An unknown id gives an empty list rather than an error.
        assertTrue(new XmlLoader().readWords("no such id").isEmpty());
    }

    /** A list's adapter changes only on the main thread, with the notice the list view needs. */
    @Test
    public void loadedListsReachTheirAdaptersOnlyWithTheNotice() throws Exception {
        MainActivity main = signedByOthers().create().get();
        Ui.posted(main.handler, 0x1001); // LOAD_CATELOG_COMPLETE
        ListView groups = main.findViewById(R.id.lv_catelog);
        // Both counts must agree while the load is in flight; if the adapter's data changed
        // without the notice, the ListView's cached count would fall behind its adapter's.
        assertEquals(groups.getCount(), groups.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper runs, the two groups appear.
        assertEquals(2, groups.getCount());

        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent(main, ContentActivity.class).putExtra("id", "1")).create().get();
        Ui.posted(content.handler, 0x2001); // LOAD_COMPLETE
        ListView words = content.findViewById(R.id.lv_content);
        assertEquals(words.getCount(), words.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The same holds for the word list, which then shows group 1's eight words.
        assertEquals(8, words.getCount());
    }

    @Test
    public void unofficialSignatureGetsTheWarningThatFinishes() throws Exception {
        MainActivity activity = launch();
        // The other signature brings up a non-cancelable 警告 dialog whose positive button finishes
        // the screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("警告", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        Ui.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensQuizSettingsAndAboutScreens() throws Exception {
        MainActivity activity = launch();
        assertEquals(ExamDifficultyActivity.class.getName(), menu(activity, R.id.action_exam).getComponent().getClassName());

        Intent setting = menu(activity, R.id.action_setting);
        File files = activity.getFilesDir();
        // Two cached sounds and one recording; clearing must remove only the two .mp3 files and
        // report 2.
        for (String name : new String[]{"apple.mp3", "dog.mp3", "record.amr"}) {
            assertTrue(new File(files, name).createNewFile());
        }
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
        Ui.tap(settings.findViewById(R.id.btn_clear));
        assertFalse(new File(files, "apple.mp3").exists());
        assertFalse(new File(files, "dog.mp3").exists());
        assertTrue(new File(files, "record.amr").exists());
        assertEquals("已清除2个缓存语音文件", ShadowToast.getTextOfLatestToast());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, menu(activity, R.id.action_about)).setup().get();
        String text = ((TextView) about.findViewById(R.id.tv_content)).getText().toString();
        // About shows the raw about text, followed by a final line reading 1.72.
        assertTrue(text.startsWith(new ContentUtils().readTextFile(about, R.raw.about)));
        assertTrue(text.endsWith("\n1.72"));
    }

    @Test
    public void agreementIsPlainAndPrivacyIsRenderedFromHtml() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_agreement);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The agreement sheet shows the raw agreement text unchanged.
        assertEquals(new ContentUtils().readTextFile(activity, R.raw.agreement),
                ((TextView) sheet.findViewById(R.id.tv)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_safe);
        String privacy = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv)).getText().toString();
        // The privacy text is rendered from HTML, so its title text is there and no tag characters
        // are left.
        assertTrue(privacy.contains("隐私保护协议"));
        assertFalse(privacy.contains("<"));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Negative keeps the screen open, neutral opens this package's store page, and positive
        // finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Ui.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Ui.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.vv.gdwords", store.getDataString());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Ui.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }
}
