/*
 * Exercises the album screen in three roles. It is my own list with add, rename and delete; a
 * picker when given a story through the "gsid" extra; and a read-only view when given another
 * user's "personalmobile". Results are checked in the views, in toasts and by asking the album
 * URLs from ApiUrls directly. The add screen reports back through its result code: 1 after an add
 * and 2 after a rename. Two tests hold the AsyncTask executor, or fire deletes back to back, to
 * check that a late reply still lands on the right album.
 */
package com.zenvonix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.zenvonix.R;
import com.zenvonix.net.ApiUrls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavMyAlbumTest extends FavScreens {

    private MyAlbumActivity openFromMeTab() {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((RadioButton) main.findViewById(R.id.main_bottom_rb_me)).performClick();
        // Lets the me tab's views appear before its album entry is clicked.
        settle();
        click(main, R.id.myalbum_layout);
        return next(main, MyAlbumActivity.class);
    }

    /** Types a name into the add screen and confirms it; returns the result code it set. */
    private int confirm(AddMyalbumActivity add, String name) {
        ((EditText) add.findViewById(R.id.name)).setText(name);
        // menu_sure is the confirm item. The settle after it lets the request finish before the
        // result code is read.
        shadowOf(add).clickMenuItem(R.id.menu_sure);
        settle();
        return shadowOf(add).getResultCode();
    }

    /** My albums list, open one, create, rename and delete. */
    @Test
    public void myAlbumsListOpenCreateRenameDelete() {
        login(ME);
        MyAlbumActivity albums = openFromMeTab();
        RecyclerView list = albums.findViewById(R.id.my_recyclerview);
        // Seed data for this user is one album holding two stories.
        assertEquals("共1个专辑", text(albums.findViewById(android.R.id.content), R.id.play_all_number));
        assertEquals("2个故事", text(row(list, 0), R.id.myalbum_count));

        click(row(list, 0).findViewById(R.id.middle_title_layout));
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals(StoryofmyalbumActivity.class.getName(), open.getComponent().getClassName());
        // The album id goes to the story screen as the string extra "myalbumId".
        assertEquals("1", open.getStringExtra("myalbumId"));

        // On this screen clear_all opens the add screen, as the next assertions show, rather than
        // clearing anything.
        click(albums, R.id.clear_all);
        Intent addIntent = shadowOf(albums).getNextStartedActivity();
        // getNextStartedActivity only records the intent, so the add screen is started by hand
        // from it.
        AddMyalbumActivity add = start(AddMyalbumActivity.class, addIntent);
        assertEquals("新增专辑", text(add.findViewById(android.R.id.content), R.id.toolbar_title));
        assertEquals("", text(add.findViewById(android.R.id.content), R.id.name));
        assertEquals(1, confirm(add, "故事会"));
        // The add screen's result is handed to the list by hand. After settling, the list holds
        // two albums.
        shadowOf(albums).receiveResult(addIntent, 1, null);
        settle();
        assertEquals(2, list.getAdapter().getItemCount());

        click(row(list, 0).findViewById(R.id.my_edit));
        Intent editIntent = shadowOf(albums).getNextStartedActivity();
        AddMyalbumActivity edit = start(AddMyalbumActivity.class, editIntent);
        assertEquals("宝宝最爱", text(edit.findViewById(android.R.id.content), R.id.name));
        // Result code 2 marks a rename. No result is handed back here, yet after settling row 0
        // shows the new name.
        assertEquals(2, confirm(edit, "宝宝最爱听"));
        settle();
        assertEquals("宝宝最爱听", text(row(list, 0), R.id.myalbum_name));

        // Row 1 holds the album just added, which is why its name is gone from the server list
        // afterwards.
        click(row(list, 1).findViewById(R.id.my_delete));
        // Deleting asks first, and only the positive button goes ahead.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("共1个专辑", text(albums.findViewById(android.R.id.content), R.id.play_all_number));
        assertFalse(ask(ApiUrls.albumListUrl(ME)).contains("故事会"));
    }

    /** A name that one of my albums has already is refused and the add screen stays. */
    @Test
    public void aDuplicateNameIsRefused() {
        login(ME);
        MyAlbumActivity albums = openFromMeTab();
        click(albums, R.id.add_new);
        AddMyalbumActivity add = start(AddMyalbumActivity.class, shadowOf(albums).getNextStartedActivity());
        confirm(add, "宝宝最爱");
        // The duplicate name check answers with a toast, and the result code is ignored.
        assertEquals("专辑名称已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    /** The album picker: opened with a story (as the player's add button does), a tap adds it to the album. */
    @Test
    public void pickerAddsTheStoryToTheTappedAlbum() {
        login(ME);
        Intent intent = new Intent(app, MyAlbumActivity.class);
        // The "gsid" extra turns the screen into a picker for story 5.
        intent.putExtra("gsid", "5");
        MyAlbumActivity picker = start(MyAlbumActivity.class, intent);
        RecyclerView list = picker.findViewById(R.id.my_recyclerview);
        click(row(list, 0).findViewById(R.id.middle_title_layout));
        assertEquals("收录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        // Story 5 now appears in album 1's story list on the server.
        assertTrue(ask(ApiUrls.getMyalbumStoriesUrl("1")).contains("狐狸和葡萄"));
        // In picker mode, tapping a row opens no album screen.
        assertEquals(null, shadowOf(picker).getNextStartedActivity());
    }

    /** Another user's albums: no add, edit or delete, and the title names them. */
    @Test
    public void anotherUsersAlbumsAreReadOnly() {
        login(ME);
        Intent intent = new Intent(app, MyAlbumActivity.class);
        intent.putExtra("personalmobile", OTHER);
        intent.putExtra("personalname", "豆豆爸爸");
        MyAlbumActivity albums = start(MyAlbumActivity.class, intent);
        // The title joins the passed "personalname" with fixed text.
        assertEquals("豆豆爸爸 自建的专辑", text(albums.findViewById(android.R.id.content), R.id.toolbar_title));
        // The add button is hidden here, just as edit and delete are hidden on each row.
        assertEquals(View.GONE, albums.findViewById(R.id.clear_all).getVisibility());
        View row = row((RecyclerView) albums.findViewById(R.id.my_recyclerview), 0);
        assertEquals(View.GONE, row.findViewById(R.id.my_edit).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.my_delete).getVisibility());
        assertEquals("睡前听", text(row, R.id.myalbum_name));
    }

    /** A reload while the list is shown (here after the album was deleted elsewhere) changes no shown row. */
    @Test
    public void reloadWhileTheListIsShownChangesNoShownRow() {
        login(ME);
        MyAlbumActivity albums = start(MyAlbumActivity.class, new Intent(app, MyAlbumActivity.class));
        RecyclerView list = albums.findViewById(R.id.my_recyclerview);
        View first = row(list, 0).findViewById(R.id.middle_title_layout);
        // Deletes album 1 on the server only, so the screen still shows it.
        ask(ApiUrls.deleteAlbumUrl(ME, 1));
        // The reload's request is held, then run while the list still shows the album.
        List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask is put in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        app.sendBroadcast(new Intent("com.zenvonix.myalbumcountchanged"));
        // Runs the broadcast receiver on the main looper, which queues the reload in held.
        ShadowLooper.idleMainLooper();
        // Iterates over a copy, so a task that queues another does not change the list being
        // walked.
        for (Runnable task : new ArrayList<>(held)) task.run();
        // The row bound before the reload still opens album 1, so running the held request did not
        // rebind the shown row.
        first.performClick();
        assertEquals("1", shadowOf(albums).getNextStartedActivity().getStringExtra("myalbumId"));
        settle();
        // Once settled, the reload's reply empties the list.
        assertEquals("共0个专辑", text(albums.findViewById(android.R.id.content), R.id.play_all_number));
    }

    /** Two albums deleted before the first reply comes: each reply removes its own album. */
    @Test
    public void twoQuickDeletesRemoveBothAlbums() {
        login(ME);
        // Adds a second album on the server before the screen opens, so the list starts with two
        // rows.
        ask(ApiUrls.addMyalbum(ME, "故事会"));
        MyAlbumActivity albums = start(MyAlbumActivity.class, new Intent(app, MyAlbumActivity.class));
        RecyclerView list = albums.findViewById(R.id.my_recyclerview);
        // Both deletes are confirmed before any settle, so the second is sent before the first
        // reply is handled, and row 1 still exists.
        for (int i = 0; i < 2; i++) {
            row(list, i).findViewById(R.id.my_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
        // Each reply removed its own album, leaving none.
        assertEquals("共0个专辑", text(albums.findViewById(android.R.id.content), R.id.play_all_number));
    }
}
