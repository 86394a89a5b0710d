/*
 * Exercises the me tab of MainActivity under Robolectric on top of LoginBase: the logged-in header
 * and the screen each row opens, the logged-out header, ads that arrive after destruction, logout
 * confirmation, and the in-app update. The update tests go through three helpers in order.
 * versionChecked points external storage at one shared temp folder, waits for the version line,
 * fetches the offered package URL itself and registers a real DownloadService binder for
 * bindService. downloadedPackageSignedBy sets the signatures the package manager reports for the
 * installed app and the downloaded file. downloadAndInstall taps through the upgrade dialog.
 * Installation is expected only when the two signatures match.
 */
package com.zenvonix.fragmentnet;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenvonix.R;
import com.zenvonix.activity.LoginBase;
import com.zenvonix.activity.LoginInnerActivity;
import com.zenvonix.activity.MainActivity;
import com.zenvonix.activity.ModifyUserInfoActivity;
import com.zenvonix.activity.MyAlbumActivity;
import com.zenvonix.activity.MyAppActivity;
import com.zenvonix.activity.MyBabyScoreActivity;
import com.zenvonix.activity.MyFavoriteActivity;
import com.zenvonix.activity.MyPlayHistoryActivity;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.service.DownloadService;
import com.zenvonix.util.AdConfig;
import com.zenvonix.util.StorageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginMyTabTest extends LoginBase {

    /** Clicks the row and checks, then starts, the screen it opens. */
    private void opens(int row, Class<? extends Activity> screen) {
        main.findViewById(row).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call checks exactly the
        // screen that its own click started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The started intent is then launched, and the test asserts that the launch returns a
        // non-null value.
        assertNotNull(start(screen, next));
    }

    @Test
    public void meTabShowsTheUserAndOpensEachScreen() {
        loggedIn();
        meTab();
        assertEquals("小明妈妈", ((TextView) main.findViewById(R.id.nick)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_nick).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.level_ico).getVisibility());
        // Only the prefix "LV" is checked, so the level number itself can be anything.
        assertTrue(((TextView) main.findViewById(R.id.level)).getText().toString().startsWith("LV"));
        opens(R.id.header_layout, ModifyUserInfoActivity.class);
        opens(R.id.myscore_layout, MyBabyScoreActivity.class);
        opens(R.id.myfavorite_layout, MyFavoriteActivity.class);
        opens(R.id.playhistory_layout, MyPlayHistoryActivity.class);
        opens(R.id.myalbum_layout, MyAlbumActivity.class);
        opens(R.id.about_layout, MyAppActivity.class);
    }

    @Test
    public void loggedOutHeaderOpensLoginAndHidesLevelAndLogout() {
        // There is no loggedIn call here, so the tab is shown in its logged-out state.
        meTab();
        assertEquals(View.GONE, main.findViewById(R.id.level).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.edit_nick).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.exit_layout).getVisibility());
        opens(R.id.header_layout, LoginInnerActivity.class);
    }

    @Test
    public void adsArrivingAfterTheTabIsDestroyedAreDropped() {
        // A controller of its own is built so the activity can be destroyed while the tab's ad
        // slot is still held.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        settle();
        ((RadioButton) c.get().findViewById(R.id.main_bottom_rb_me)).performClick();
        // Pending fragment transactions run first, so the me fragment and its view exist before
        // the ad slot is looked up.
        c.get().getSupportFragmentManager().executePendingTransactions();
        // The slot is kept from before destruction, so the test can check it after any late ad
        // result has been delivered.
        ViewGroup slot = c.get().getSupportFragmentManager().findFragmentById(R.id.main_fl_show).getView().findViewById(R.id.top_ad_layout);
        c.pause().stop().destroy();
        settle();
        // Anything that arrives after destroy must leave the slot empty.
        assertEquals(0, slot.getChildCount());
    }

    @Test
    public void logoutAfterConfirmClearsTheSession() {
        loggedIn();
        meTab();
        main.findViewById(R.id.exit_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels the dialog, so the session must stay logged in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(AdConfig.isLoggedIn());
        main.findViewById(R.id.exit_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(AdConfig.isLoggedIn());
        assertEquals("", AdConfig.getUserId());
        assertEquals("未登录，点击登录享更多功能", ((TextView) main.findViewById(R.id.nick)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.exit_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.level).getVisibility());
    }

    /** DownloadService keeps its folder in a static and FileProvider caches its roots: one storage for all tests. */
    private static Path storage;

    /** The me tab after its version check; the download service is handed to bindService as the system would. */
    private TextView versionChecked() throws Exception {
        // The folder is created on the first call only; later tests reuse it for the reasons given
        // on the field.
        if (storage == null) {
            storage = Files.createTempDirectory("login-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        meTab();
        TextView version = main.findViewById(R.id.version);
        // Main-looper time is advanced before waiting. The check ends on either text, new version
        // or latest, so the same helper serves the update tests and the no-update test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        until(() -> version.getText().toString().contains("新版本") || version.getText().toString().contains("最新版"));
        // The test requests the same update URL, for the installed version code, to learn the
        // package URL that the app was offered.
        String offered = ApiClient.getString(ApiUrls.updateUrl(StorageUtil.getVersionCode(app)));
        DownloadService service = Robolectric.setupService(DownloadService.class);
        // The binder comes from an intent that carries that URL, and it is registered so that a
        // bindService call for DownloadService gets this service directly.
        IBinder binder = service.onBind(new Intent(app, DownloadService.class).putExtra("url", offered));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage write is granted, and the package manager is set to report that package installs
        // may be requested.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        return version;
    }

    /** What the package parser reads from the downloaded file: this app's package, signed so. */
    private void downloadedPackageSignedBy(String signature) {
        PackageManager pm = app.getPackageManager();
        // The installed app gets signature 0a0b and the downloaded archive the one passed in, so
        // passing 0a0b makes them match and any other value does not.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(signature)};
        // The archive info is keyed by the absolute path of the download file, which is where the
        // package parser reads it.
        shadowOf(pm).setPackageArchiveInfo(new File(DownloadService.DOWNLOAD_DIR + DownloadService.APK_NAME).getAbsolutePath(), archive);
    }

    /** Opens the upgrade dialog, downloads, and taps install; returns the dialog's confirm button. */
    private TextView downloadAndInstall() throws Exception {
        main.findViewById(R.id.version_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView sure = dialog.findViewById(R.id.tv_sure);
        assertEquals("发现新版本，要升级吗？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        sure.performClick();
        // The confirm button's text changing to the install label marks the end of the download.
        until(() -> "点击安装".equals(sure.getText().toString()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.number_bar).getVisibility());
        assertEquals("新版本的安装包下载完成！", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // One more second of main-looper time passes before the same button is tapped again to
        // install.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        sure.performClick();
        // The button is returned so a caller can check the text it falls back to.
        return sure;
    }

    @Test
    public void updateDownloadsTheNewVersionAndInstallsIt() throws Exception {
        TextView version = versionChecked();
        assertEquals("发现新版本 • 点击升级", version.getText().toString());
        downloadedPackageSignedBy("0a0b");
        downloadAndInstall();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read-grant flag is needed because the package is handed over as a content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(DownloadService.DOWNLOAD_DIR + DownloadService.APK_NAME);
        assertTrue(apk.length() > 0);
        // The data must be exactly the FileProvider URI under the "com.zenvonix.provider"
        // authority for the downloaded file, so any other URI fails this check.
        assertEquals(FileProvider.getUriForFile(app, "com.zenvonix.provider", apk), install.getData());
        assertTrue(install.getData().toString().startsWith("content://com.zenvonix.provider/"));
    }

    @Test
    public void packageOfAnotherSignerIsNotInstalled() throws Exception {
        versionChecked();
        downloadedPackageSignedBy("0c0d");
        TextView sure = downloadAndInstall();
        // On a signature mismatch the test expects a failure toast, the button back at the upgrade
        // text, and no activity started.
        assertEquals("安装包校验失败，请重新下载或到应用市场更新", ShadowToast.getTextOfLatestToast());
        assertEquals("立即升级", sure.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void latestVersionOffersNoUpdate() throws Exception {
        // The installed versionCode is set to 30 before the check, so the check must report that
        // the latest version is installed; tapping the row then gives only a toast, with no
        // upgrade dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 30;
        TextView version = versionChecked();
        assertEquals("版本 3.3.0 已经是最新版", version.getText().toString());
        main.findViewById(R.id.version_layout).performClick();
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
