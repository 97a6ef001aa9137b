/*
 * Checks the profile screens against the test portal. It covers a buddy's profile and the own
 * profile, birthdays, deleted accounts, adding and removing buddies, the status line, field and
 * text edits, the camera picture flow, the full-screen view, and guestbooks with paging and tag
 * insertion. Tests change the portal's records through user(), stored() and newest() before or
 * after signing in, then drive the fragments by clicks. settle() waits until the app's register of
 * pending requests is empty before the screen is read. MediaScanner answers the media store call
 * made while the camera intent is prepared, and insert() fills the link dialog of the guestbook
 * editor.
 */
package de.priderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import de.priderio.app.activities.ImageViewActivity;
import de.priderio.app.activities.MainContainerActivity;
import de.priderio.app.fragments.AllGuestbooksFragment;
import de.priderio.app.fragments.BuddylistFragment;
import de.priderio.app.fragments.ConversationFragment;
import de.priderio.app.fragments.ProfileFragment;
import de.priderio.app.fragments.WriteGuestbookFragment;

import eu.janmuller.android.simplecropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Profiles, their edits, the profile picture and guestbooks.
 */
public class ProfileTest extends AppTestBase {

    @Test
    public void aBuddysProfileShowsHisDataAndReloadShowsTheNewVisitor() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ProfileFragment f = buddyProfile(a, 0);
        // texts joins the fragment's strings with newlines, so each assertion compares a whole run
        // of labels and values in screen order.
        String t = texts(f.getView());
        assertEquals("ben", a.getSupportActionBar().getTitle());
        // age gives the years from that birthday to today, so the expected text stays correct in
        // any year the test runs.
        assertTrue(t, t.startsWith("Heute Abend im Kino?\nProfil\nGeschlecht\nm\u00e4nnlich\nAlter\n" + age(1991, 9, 30)
                + "\nSingle\nNein\n"));
        assertTrue(t, t.contains("\u00dcber mich\nFotograf aus Neu-Ulm.\n"));
        assertTrue(t, t.contains("F\u00fcr meine Buddies\nFotos kommen bald\nProfilbesucher\nG\u00e4stebuch\nEintrag schreiben\n"
                + "Noch keine G\u00e4stebucheintr\u00e4ge.\n"));
        // The camera button is hidden on a buddy's profile.
        assertEquals(View.GONE, f.getView().findViewById(R.id.profile_camera).getVisibility());

        // my visit is the newest one now
        select(a, f, R.id.menu_reload);
        // Waits for the reload's reply, which already counts this visit, before reading the screen
        // again.
        settle(a, ProfileFragment.class);
        // The newest visitor is listed first, with the female sign after the name.
        assertTrue(texts(f.getView()).contains("Profilbesucher\nanna\n\u2640\n"));
    }

    @Test
    public void ownProfileShowsStatusVisitorsAndGuestbookNewestFirst() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ProfileFragment f = ownProfile(a);
        String t = texts(f.getView());
        // On the own profile, the status line is followed by the status setter and the edit label,
        // which a buddy's profile lacks.
        assertTrue(t, t.startsWith("Sonne an der Donau\nStatus setzen\nProfil\nBearbeiten\nGeschlecht\nweiblich\n"));
        assertTrue(t, t.contains("Profilbesucher\nemil\n\u2642\n"));
        // emil appears before ben, which shows visitors are listed newest first.
        assertTrue(t, t.indexOf("\nemil\n") < t.indexOf("\nben\n"));
        assertTrue(t, t.contains("G\u00e4stebuch\nclara\n"));
        // The later entry is shown above the older one, and its tags appear as raw text in the
        // joined strings.
        assertTrue(t, t.indexOf("[b]Danke[/b] f\u00fcr gestern!") < t.indexOf("Sch\u00f6ne Fotos von der Party :)"));
        // Neither the write button nor the more button is shown on the own profile.
        assertEquals(View.GONE, f.getView().findViewById(R.id.profile_write_guestbook_entry_btn).getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.profile_more_guestbook_btn).getVisibility());
    }

    @Test
    public void aBuddysBirthdayMessageOpensTheChatAlsoWithAnEmptyGuestbook() throws Exception {
        // ben, whose guestbook is empty, was born on this day in a leap year
        Calendar today = Calendar.getInstance();
        // Calendar months start at zero, so one is added to get the month as it is written in the
        // date string.
        int month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        // Because 2000 is a leap year, the birthday exists on every calendar day, including 29
        // February, so this test holds on any date.
        user(2).put("birthday", String.format("2000-%02d-%02d", month, day));
        MainContainerActivity a = startSignedIn("anna");
        View p = buddyProfile(a, 0).getView();
        assertTrue(texts(p).contains("\nAlter\n" + age(2000, month, day) + "\n"));
        p.findViewById(R.id.profile_send_birthday_message_button).performClick();
        // The chat opened for user id 2, the buddy whose birthday it is.
        assertEquals(2, fragment(a, ConversationFragment.class).getArguments().getInt("de.priderio.app.conversation.userid"));
    }

    @Test
    public void aDeletedUsersProfileSaysSoAndHidesItsData() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // The account is marked deleted after sign-in but before the profile is opened, so the
        // profile fetch sees the flag.
        user(4).put("deleted", true);
        // Row 2 of the buddy list is the account just marked deleted.
        View p = buddyProfile(a, 2).getView();
        assertEquals("Dieser User existiert nicht mehr.", ((TextView) p.findViewById(R.id.profile_status)).getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.profile_guestbook_wrapper).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.profile_write_guestbook_entry_btn).getVisibility());
    }

    @Test
    public void addAndRemoveABuddyFromTheProfileMenu() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        // The visitor row leads to the visitor's profile, here emil's.
        ownProfile(a).getView().findViewById(R.id.profile_visits_item).performClick();
        ProfileFragment emil = settle(a, ProfileFragment.class);
        // The same menu item both adds and removes. After an add, its title switches to the remove
        // text.
        MenuItem item = select(a, emil, R.id.menu_add_buddy);
        assertEquals("emil als Buddy hinzugef\u00fcgt.", ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.menu_remove_buddy), item.getTitle());
        settle(a, ProfileFragment.class);
        // The portal's buddy list of user 1 now holds 5 after 2, 3 and 4.
        assertEquals("[2,3,4,5]", user(1).getJSONArray("buddies").toString());

        // Selecting the same item again removes the buddy and restores the list of three.
        select(a, emil, R.id.menu_add_buddy);
        assertEquals("emil von der Buddylist entfernt.", ShadowToast.getTextOfLatestToast());
        settle(a, ProfileFragment.class);
        assertEquals("[2,3,4]", user(1).getJSONArray("buddies").toString());

        // the buddy list shows it from the local data
        select(a, emil, R.id.menu_add_buddy);
        // Position 1 of the side menu opens the buddy list. The click needs no row view, so null
        // is passed.
        sideMenu(a).performItemClick(null, 1, 0);
        ListView l = settle(a, BuddylistFragment.class).getListView();
        // Four rows: the buddy added just before the switch is shown.
        assertEquals(4, l.getCount());
        assertTrue(texts(l).contains("emil"));
    }

    @Test
    public void ownStatusLineIsSetFromTheProfile() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        View p = ownProfile(a).getView();
        TextView status = (TextView) p.findViewById(R.id.profile_status);
        EditText text = (EditText) p.findViewById(R.id.profile_set_status_text);
        TextView button = (TextView) p.findViewById(R.id.profile_set_status_button);
        // The first click shows the input and turns the button into OK. The second click commits
        // the text.
        button.performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("OK", button.getText().toString());
        text.setText("Pr\u00fcfungen vorbei!");
        button.performClick();
        // The status line changes on screen at once, before the portal has stored it.
        assertEquals("Pr\u00fcfungen vorbei!", status.getText().toString());
        assertEquals(View.GONE, text.getVisibility());

        // Polls the portal's newest status row of user 1 until the upload has arrived.
        waitFor("the status line", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return newest("status", "userid", 1).getString("status").equals("Pr\u00fcfungen vorbei!");
            }
        });
        // it is the own status line in the next buddy list fetch, and so on the profile
        select(a, openMenuEntry(a, 1, BuddylistFragment.class), R.id.menu_reload);
        // The next buddy list fetch brings the own status back, and the own profile then opens
        // with it as its first line.
        assertTrue(texts(ownProfile(a).getView()).startsWith("Pr\u00fcfungen vorbei!\n"));
    }

    @Test
    public void genderBirthdayAndSingleAreEditedOnTheOwnProfile() throws Exception {
        // her guestbook is empty
        for (JSONObject gb : stored("guestbooks", "userid", 1)) gb.put("userid", 3);
        MainContainerActivity a = startSignedIn("anna");
        View p = ownProfile(a).getView();
        // The edit label toggles edit mode. The first click shows the spinners, and a second click
        // saves.
        p.findViewById(R.id.profile_label_profil_edit).performClick();
        Spinner gender = (Spinner) p.findViewById(R.id.profile_gender_value_edit);
        Spinner single = (Spinner) p.findViewById(R.id.profile_single_value_edit);
        assertEquals(View.VISIBLE, gender.getVisibility());
        // Position 1 matches the stored values for both spinners. As the later assertions show,
        // gender position 0 is saved as "m" and single position 2 as no value.
        assertEquals(1, gender.getSelectedItemPosition());
        assertEquals(1, single.getSelectedItemPosition());
        gender.setSelection(0);
        single.setSelection(2);

        // The age field opens a date picker fragment tagged "datePicker". idle lets the fragment
        // transaction run so the fragment can be found.
        p.findViewById(R.id.profile_age_value_edit).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // Calendar.MAY is month index 4, so this date is stored as 2000-5-12.
        picker.updateDate(2000, Calendar.MAY, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The age shown updates from the picked date before anything is saved.
        assertEquals("" + age(2000, 5, 12), ((TextView) p.findViewById(R.id.profile_age_value)).getText().toString());

        // The second click on the edit label saves all three fields.
        p.findViewById(R.id.profile_label_profil_edit).performClick();
        ProfileFragment f = settle(a, ProfileFragment.class);
        JSONObject anna = user(1);
        assertEquals("m", anna.getString("gender"));
        // Single position 2 reaches the portal as JSON null and is shown as "keine Angabe".
        assertEquals(JSONObject.NULL, anna.get("single"));
        // Month and day are stored without leading zeros.
        assertEquals("2000-5-12", anna.getString("birthday"));
        assertTrue(texts(f.getView()).contains("Geschlecht\nm\u00e4nnlich\nAlter\n" + age(2000, 5, 12) + "\nSingle\nkeine Angabe\n"));
    }

    @Test
    public void descriptionTextsAreEditedOnTheOwnProfile() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        View p = ownProfile(a).getView();
        EditText hobbies = (EditText) p.findViewById(R.id.profile_hobbies_value);
        EditText forBuddies = (EditText) p.findViewById(R.id.profile_for_my_buddies_value);
        // The description fields stay disabled until the description's edit label is clicked.
        assertFalse(hobbies.isEnabled());
        p.findViewById(R.id.profile_label_beschreibung_edit).performClick();
        assertTrue(hobbies.isEnabled());
        hobbies.setText("Schwimmen");
        ((EditText) p.findViewById(R.id.profile_motto_value)).setText("");
        forBuddies.setText("Grillen am Sonntag?");
        // The second click on the same label saves the texts and disables the fields again.
        p.findViewById(R.id.profile_label_beschreibung_edit).performClick();
        assertFalse(forBuddies.isEnabled());

        // Waits until the portal has the new hobbies, then checks the other fields from the same
        // save.
        waitFor("the texts", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return user(1).getString("hobbies").equals("Schwimmen");
            }
        });
        JSONObject anna = user(1);
        // The emptied motto is stored as an empty string, and the untouched description keeps its
        // earlier value.
        assertEquals("", anna.getString("motto"));
        assertEquals("Grillen am Sonntag?", anna.getString("for_my_buddies"));
        assertEquals("Studiere in Ulm und tanze gern.", anna.getString("self_descr"));
    }

    @Test
    public void aCameraPictureIsCroppedResizedAndUploadedAsProfilePicture() throws Exception {
        // Registers MediaScanner under the media store authority, so the call made while the
        // camera intent is prepared gets an answer.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        MainContainerActivity a = startSignedIn("anna");
        ownProfile(a).getView().findViewById(R.id.profile_camera).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output extra tells the camera app where to write the picture.
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The path goes into the preferences, so it is still known when the camera result comes
        // back.
        String path = app().getPrefs().getString("tu_last_photo", null);
        assertTrue(path, path.contains("/TUPictures/TU."));

        // the camera app writes its picture where it was asked to
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        // The result intent is empty, so the app has to take the picture from the stored path.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());

        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The crop screen runs with the app's own intent, and its result code and intent are
        // passed back to the main screen.
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadowOf(a).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitFor("the upload", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return user(1).has("picture");
            }
        });
        // The portal keeps the uploaded picture as Base64 text.
        byte[] uploaded = Base64.getDecoder().decode(user(1).getString("picture"));
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(uploaded));
        // The 1000 x 800 picture comes out as 385 x 308. Both sides are scaled by 0.385, which
        // keeps the 5:4 ratio.
        assertEquals(385, picture.getWidth());
        assertEquals(308, picture.getHeight());
        // The upload's byte count equals the size of the file at path, so that file holds the
        // resized picture that was sent.
        assertEquals(new File(path).length(), uploaded.length);

        // the portal serves it, and the full-screen view shows it
        fragment(a, ProfileFragment.class).getView().findViewById(R.id.profile_picture).performClick();
        // The viewer is built from the intent the profile picture click queued.
        final Activity viewer = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor("the uploaded picture", () -> "385x308".equals(picture(viewer.getWindow().getDecorView(), R.id.imageview)));
    }

    @Test
    public void theProfilePictureOpensFullScreen() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ownProfile(a).getView().findViewById(R.id.profile_picture).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), show.getComponent().getClassName());
        // The image URL is the portal's profile picture address for user id 1.
        assertEquals("http://www.community.example/fotos/profil/1.jpg", show.getStringExtra("de.priderio.app.image_url"));
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class, show).setup().get();
        // The viewer's window carries the full-screen flag.
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(viewer.findViewById(R.id.imageview) instanceof ImageView);
    }

    @Test
    public void aGuestbookEntryWithTagsIsWrittenButAnEmptyOneIsRefused() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        buddyProfile(a, 0).getView().findViewById(R.id.profile_write_guestbook_entry_btn).performClick();
        WriteGuestbookFragment w = fragment(a, WriteGuestbookFragment.class);
        View send = w.getView().findViewById(R.id.profile_guestbook_send_btn);
        // An empty entry is refused with a toast, and the editor stays open.
        send.performClick();
        assertEquals(a.getString(R.string.profile_guestbook_no_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(w, fragment(a, WriteGuestbookFragment.class));

        EditText entry = (EditText) w.getView().findViewById(R.id.profile_guestbook_textarea);
        entry.setText("Hallo Ben!");
        insert(a, w, R.id.profile_guestbook_link_pic, "http://bilder.example/see.jpg");
        insert(a, w, R.id.profile_guestbook_link_yt, "http://youtube.example/watch?v=1");
        insert(a, w, R.id.profile_guestbook_link_bold, "Bis bald");
        // Each insert adds a new line with its tag pair around the dialog text: img for the
        // picture link, video for the video link and b for bold.
        String text = "Hallo Ben!\n[img]http://bilder.example/see.jpg[/img]\n[video]http://youtube.example/watch?v=1[/video]\n[b]Bis bald[/b]";
        assertEquals(text, entry.getText().toString());
        send.performClick();
        // The success toast comes after the send, and the screen returns to the buddy's profile.
        assertEquals(a.getString(R.string.profile_guestbook_success), ShadowToast.getTextOfLatestToast());

        ProfileFragment ben = fragment(a, ProfileFragment.class);
        assertNotNull(ben);
        // The entry reaches the portal asynchronously, and newest returns null until it does.
        waitFor("the entry", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return newest("guestbooks", "userid", 2) != null;
            }
        });
        assertEquals(text, newest("guestbooks", "userid", 2).getString("entry"));
        // Writer 1 is the signed-in user.
        assertEquals(1, newest("guestbooks", "userid", 2).getInt("writer"));
        select(a, ben, R.id.menu_reload);
        // After the reload, the new entry comes first under the write button.
        assertTrue(texts(settle(a, ProfileFragment.class).getView()).contains("G\u00e4stebuch\nEintrag schreiben\nanna\n"));
    }

    @Test
    public void allGuestbookEntriesAreReadPageByPage() throws Exception {
        // Adds 34 entries for user 2 with minutes 00 to 33, so "Eintrag 33" is the newest. Even
        // entries are written by user 3 and odd ones by user 4.
        JSONArray guestbooks = portal.store.data.getJSONArray("guestbooks");
        for (int i = 0; i < 34; i++) {
            guestbooks.put(new JSONObject().put("id", 100 + i).put("userid", 2).put("writer", i % 2 == 0 ? 3 : 4)
                    .put("senttime", String.format("2020-01-01 10:%02d:00", i)).put("entry", "Eintrag " + i).put("answer", ""));
        }
        MainContainerActivity a = startSignedIn("anna");
        // a reload keeps the button to all entries
        select(a, buddyProfile(a, 0), R.id.menu_reload);
        View p = settle(a, ProfileFragment.class).getView();
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_more_guestbook_btn).getVisibility());
        // The profile shows the ten newest entries, Eintrag 33 down to 24. That is why 23 is
        // absent.
        assertEquals(10, ((ViewGroup) p.findViewById(R.id.profile_guestbook_wrapper)).getChildCount());
        assertTrue(texts(p).contains("Eintrag 33\n"));
        assertFalse(texts(p).contains("Eintrag 23\n"));
        p.findViewById(R.id.profile_more_guestbook_btn).performClick();

        // the 10 entries of the profile are left out
        ListView l = settle(a, AllGuestbooksFragment.class).getListView();
        // The full list leaves out the ten shown on the profile and starts with 20 entries, 23
        // down to 4.
        assertEquals(20, l.getCount());
        assertEquals(entries(23, 4), entries(l));
        layout(l);
        // The more button sits in the last row. A click appends entries 3 down to 0, giving 24 in
        // all.
        l.getChildAt(l.getChildCount() - 1).findViewById(R.id.all_guestbooks_more_btn).performClick();
        settle(a, AllGuestbooksFragment.class);
        assertEquals(entries(23, 0), entries(l));

        layout(l);
        // The first row is entry 23. That number is odd, so its writer is user 4, and the writer's
        // profile opens as "david".
        l.getChildAt(0).findViewById(R.id.guestbook_entry_upper).performClick();
        assertEquals("david", settle(a, ProfileFragment.class).getArguments().getString("de.priderio.app.profile.username"));
    }

    // ----------------------------------------------------------------------------------------------

    /** The device's media scanner: Android asks it for the content URI of the file handed to the camera app */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever method is called, the provider returns a bundle with the same content URI under
         * EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * Reports the provider as loaded. The remaining methods hold no data and return null or
         * zero.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Opens the own profile from the buddy list's menu, as the user does after the start */
    private ProfileFragment ownProfile(MainContainerActivity a) throws Exception {
        // Position 1 of the side menu opens the buddy list, and its profile menu item opens the
        // own profile.
        select(a, openMenuEntry(a, 1, BuddylistFragment.class), R.id.menu_profile);
        return settle(a, ProfileFragment.class);
    }

    /** Waits until no screen waits for a reply any more; returns the fragment shown */
    private <T extends Fragment> T settle(final MainContainerActivity a, Class<T> type) throws Exception {
        // The database's register holds the requests still waiting for a reply, and an empty
        // register means none are open.
        waitFor("the replies", new Callable<Boolean>() {
            public Boolean call() {
                return app().getDatabase(a).getRegister().isEmpty();
            }
        });
        // idle then runs the UI work those replies posted before the fragment is read.
        idle();
        T f = fragment(a, type);
        // Each list is laid out so its rows exist as children. A fragment without a view yields no
        // lists.
        for (ListView l : f.getView() == null ? new java.util.ArrayList<ListView>() : find(f.getView(), ListView.class)) {
            layout(l);
        }
        return f;
    }

    /** Inserts a tag through the link dialog opened by the given link */
    private static void insert(MainContainerActivity a, WriteGuestbookFragment w, int link, String text) {
        // The link opens the dialog fragment tagged "dialog". idle runs the transaction so the
        // dialog can be found.
        w.getView().findViewById(link).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        ((TextView) dialog.getView().findViewById(R.id.dialog_link)).setText(text);
        dialog.getView().findViewById(R.id.dialog_link_insert_btn).performClick();
        // After the insert click, idle lets the text change reach the editor.
        idle();
    }

    /**
     * Builds the expected list text, for example entries(23, 4) gives twenty lines from "Eintrag
     * 23" down to "Eintrag 4", each ended by a newline.
     */
    private static String entries(int newest, int oldest) {
        StringBuilder sb = new StringBuilder();
        for (int i = newest; i >= oldest; i--) {
            sb.append("Eintrag ").append(i).append('\n');
        }
        return sb.toString();
    }

    /**
     * Builds the same form from the list's items, so both strings can be compared directly.
     */
    private static String entries(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getCount(); i++) {
            sb.append(((de.priderio.app.models.Guestbook) l.getItemAtPosition(i)).entry).append('\n');
        }
        return sb.toString();
    }

    /** Opens the profile of a row of the buddy list, as the user does on the start screen */
    private ProfileFragment buddyProfile(MainContainerActivity a, int row) throws Exception {
        // buddies waits for the three buddy rows, and the given row index picks one of them.
        buddies(a, 3).getChildAt(row).findViewById(R.id.list_item).performClick();
        return settle(a, ProfileFragment.class);
    }

    @Test
    public void genderAndSingleStayWhenTheEditedProfileIsReloadedAndSaved() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        ProfileFragment f = ownProfile(a);
        f.getView().findViewById(R.id.profile_label_profil_edit).performClick();
        // A reload happens while edit mode is open, and the next click on the label then saves.
        select(a, f, R.id.menu_reload);
        settle(a, ProfileFragment.class).getView().findViewById(R.id.profile_label_profil_edit).performClick();
        View p = settle(a, ProfileFragment.class).getView();
        // Gender w and single true survive the reload and the save unchanged.
        assertEquals("w true", user(1).getString("gender") + " " + user(1).get("single"));
        assertTrue(texts(p).contains("Geschlecht\nweiblich\nAlter\n"));
        assertTrue(texts(p).contains("\nSingle\nJa\n"));
    }

    @Test
    public void theLinkDialogOfAGuestbookEntryIsMadeAnewWithTheApp() throws Exception {
        MainContainerActivity a = startSignedIn("anna");
        buddyProfile(a, 0).getView().findViewById(R.id.profile_write_guestbook_entry_btn).performClick();
        WriteGuestbookFragment w = fragment(a, WriteGuestbookFragment.class);
        ((EditText) w.getView().findViewById(R.id.profile_guestbook_textarea)).setText("Hallo Ben!");
        w.getView().findViewById(R.id.profile_guestbook_link_bold).performClick();
        idle();
        // madeAnew recreates the activity, and the open dialog must be restored in the new one.
        MainContainerActivity b = madeAnew(a);
        DialogFragment dialog = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("dialog");
        // The restored dialog's title shows it is still the bold dialog.
        assertEquals("Fetter Text einfügen", shadowOf(dialog.getDialog()).getTitle().toString());
        ((TextView) dialog.getView().findViewById(R.id.dialog_link)).setText("Bis bald");
        dialog.getView().findViewById(R.id.dialog_link_insert_btn).performClick();
        // The insert goes into the restored editor, so the text there ends with the bold tag on
        // its own line.
        assertEquals("Hallo Ben!\n[b]Bis bald[/b]", text(fragment(b, WriteGuestbookFragment.class).getView(), R.id.profile_guestbook_textarea));
    }
}
