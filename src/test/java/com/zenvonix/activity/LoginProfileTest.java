/*
 * Tests the profile screen, opened from the me tab's header once a session is saved. edit opens a
 * row's dialog, types the text and taps save. answerWithPicture acts as the camera or cropper: it
 * writes a PNG to the file the request named and returns RESULT_OK. Each change is checked in the
 * saved session (AdConfig), on the server through serverUser, and where the app displays it. The
 * avatar tests go through camera or gallery, then crop, then upload.
 */
package com.zenvonix.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvonix.R;
import com.zenvonix.net.ApiClient;
import com.zenvonix.net.ApiUrls;
import com.zenvonix.util.AdConfig;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginProfileTest extends LoginBase {

    private ModifyUserInfoActivity profile;

    private ModifyUserInfoActivity openProfile() {
        // loggedIn saves a session, so the header tap opens the profile instead of a login screen.
        loggedIn();
        meTab();
        main.findViewById(R.id.header_layout).performClick();
        return profile = start(ModifyUserInfoActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Opens the row's edit dialog, types the text and taps save. */
    private void edit(int row, int field, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        profile.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // In this dialog's layout, the save action is negativeButton.
        dialog.findViewById(R.id.negativeButton).performClick();
    }

    /** Answers the screen's last request as the camera or the cropper does: a picture in the asked file. */
    private void answerWithPicture() throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        // The request names its output file through EXTRA_OUTPUT; the picture goes there because
        // the result intent returned is empty.
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileOutputStream file = new FileOutputStream(out.getPath());
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        file.close();
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    private JsonObject serverUser() {
        return ApiClient.getJson(ApiUrls.getUserInfoUrl(PHONE));
    }

    @Test
    public void editNicknameSignatureAndAvatar() throws Exception {
        openProfile();
        assertEquals(PHONE, ((TextView) profile.findViewById(R.id.mobile)).getText().toString());
        edit(R.id.nick_layout, R.id.nick, "星星妈妈");
        // The save runs in the background, so the test waits until the session holds the new
        // nickname.
        until(() -> "星星妈妈".equals(AdConfig.getNickname()));
        assertEquals("星星妈妈", serverUser().get("nickname").getAsString());
        // The me tab, still alive under the profile, shows the new nickname as well.
        assertEquals("星星妈妈", ((TextView) main.findViewById(R.id.nick)).getText().toString());
        edit(R.id.qianming_layout, R.id.qianming, "晚安故事");
        until(() -> "晚安故事".equals(AdConfig.getSignature()));
        assertEquals("晚安故事", serverUser().get("qianming").getAsString());

        // Both permissions are granted up front, so the camera path runs without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.headimg_layout).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser is the camera; item 0, used in the gallery test, picks from the
        // gallery.
        choose.getListView().performItemClick(null, 1, 1);
        answerWithPicture();
        // After the first answer, the photo, the screen asks for a crop, which the second answer
        // fills.
        assertEquals("com.android.camera.action.CROP", shadowOf(profile).peekNextStartedActivityForResult().intent.getAction());
        answerWithPicture();
        // The upload is done once the session's head image points into the server's user head
        // path.
        until(() -> AdConfig.getHeadImg().contains("/headimg/user/"));
        assertEquals(AdConfig.getHeadImg(), serverUser().get("headimg").getAsString());
        // Fetching that URL returns PNG bytes, whose header contains the text PNG.
        assertTrue(ApiClient.getString(AdConfig.getHeadImg()).contains("PNG"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        profile.findViewById(R.id.phome_layout).performClick();
        Intent home = shadowOf(profile).getNextStartedActivity();
        assertEquals(PersonalHomePageActivity.class.getName(), home.getComponent().getClassName());
        // The personal home gets the phone and the nickname as just edited.
        assertEquals(PHONE, home.getStringExtra("personalmobile"));
        assertEquals("星星妈妈", home.getStringExtra("personalname"));
    }

    @Test
    public void emptyNicknameIsRefused() {
        openProfile();
        // An empty nickname stops at a toast; neither the server nor the session changes.
        edit(R.id.nick_layout, R.id.nick, "");
        settle();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("小明妈妈", serverUser().get("nickname").getAsString());
        assertEquals("小明妈妈", AdConfig.getNickname());
    }

    @Test
    public void avatarFromTheGalleryNeedsStorage() throws Exception {
        openProfile();
        profile.findViewById(R.id.headimg_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The gallery choice asks for storage; the test answers that request itself with request
        // code 100.
        String[] asked = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        // Denied, the screen shows a toast and opens no picker.
        profile.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("无法访问相册，请开启读写手机存储的权限", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(asked);
        // Granted, the screen starts the picker with ACTION_PICK.
        profile.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A one-row cursor maps the picked content URI to the PNG's path in its DATA column.
        RoboCursor gallery = new RoboCursor();
        gallery.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        gallery.setResults(new Object[][] {{photo.getPath()}});
        Uri picked = Uri.parse("content://gallery/images/7");
        shadowOf(app.getContentResolver()).setCursor(picked, gallery);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The crop request points at that file's URI, so the content URI was resolved to the path.
        assertEquals(Uri.fromFile(photo), shadowOf(profile).peekNextStartedActivityForResult().intent.getData());
        answerWithPicture();
        until(() -> AdConfig.getHeadImg().contains("/headimg/user/"));
        assertEquals(AdConfig.getHeadImg(), serverUser().get("headimg").getAsString());
    }
}
