/*
 * Robolectric tests drive the one-to-one chat screen, and in places the group chat screen, against
 * the Firebase database that the Fixtures helpers read and write, then check both the stored
 * records and the rendered rows. Each test makes fresh users and opens a screen through open or
 * chat, which sign the given user in first and pause the screen held in shown. It then acts
 * through send, option or sheet and reads Messages/<chatId> and Chats/<uid>/<other> back. The
 * crypt helper lets stored text be checked as not plain and as decoding to what was typed.
 */
package com.selvinia.karthik.iris;

import static com.selvinia.karthik.iris.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Encrypts or decrypts with AES under the SHA-256 digest of key's UTF-8 bytes, which is always
     * 32 bytes, so any chat id gives a usable key. Encryption returns Base64 in DEFAULT form, and
     * decryption expects that same form back. The text itself goes through the platform default
     * charset.
     */
    private static String crypt(String text, String key, boolean enc) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), "AES"));
        return enc ? Base64.encodeToString(c.doFinal(text.getBytes()), Base64.DEFAULT)
                : new String(c.doFinal(Base64.decode(text, Base64.DEFAULT)));
    }

    /**
     * Puts the smaller uid first so both sides get the same id: chatId("b1", "a2") compares
     * positive and returns "a2b1", as chatId("a2", "b1") does.
     */
    private static String chatId(String a, String b) {
        return a.compareTo(b) < 0 ? a + b : b + a;
    }

    /**
     * Controller of the activity currently on screen, or null; the cut-off test destroys it and
     * resets it to null so the next open does not pause a destroyed activity.
     */
    private ActivityController<?> shown;

    /**
     * Extras are read as key, value pairs after the fixed "Picture" extra; an odd count makes
     * extras[i + 1] throw. setup runs create, start and resume, and the idle afterwards delivers
     * the queued database callbacks before the activity is returned.
     */
    private <T extends Activity> T open(Class<T> type, String me, String... extras) {
        // one screen at a time: the previous one no longer binds (and marks read) rows
        if (shown != null) shown.pause().stop();
        // Signing in before setup means the screen is created under this user's account.
        signIn(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("Picture", "Default");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        shown = Robolectric.buildActivity(type, intent).setup();
        idle();
        return (T) shown.get();
    }

    private ChatActivity chat(String me, String other, String otherName) {
        return open(ChatActivity.class, me, "UserName", otherName, "otherID", other);
    }

    /**
     * Types the text, clicks send and drains the looper; the first test shows the stored text
     * trimmed and the input field cleared.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
        idle();
    }

    private static View row(Activity chat, int position) {
        return Fixtures.row((RecyclerView) chat.findViewById(R.id.messageRecyclerView), position);
    }

    /**
     * Long-presses the row, clicks item in the list dialog that opens and returns the latest
     * dialog after that, which for Details is the dialog the choice opened. In this chat the items
     * are 0 Details, 1 Reply, 2 Copy and 3 Delete.
     */
    private static ShadowAlertDialog option(View row, int item) {
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The idle between the two clicks lets the fragment tagged "BottomSheet" attach with a view
     * before its button is looked up.
     */
    private static void sheet(AppCompatActivity chat, int button) {
        chat.findViewById(R.id.extraButton).performClick();
        idle();
        chat.getSupportFragmentManager().findFragmentByTag("BottomSheet").getView().findViewById(button).performClick();
        idle();
    }

    /**
     * A TreeMap iterates in key order, and Firebase push keys sort in creation order, so the first
     * value is the oldest message; a missing node gives an empty map.
     */
    private static Map<String, Map<String, Object>> messages(String chatId) {
        Map<String, Map<String, Object>> m = new TreeMap<>();
        Object all = read("Messages/" + chatId);
        if (all != null) m.putAll((Map<String, Map<String, Object>>) all);
        return m;
    }

    /**
     * Returns null when the view is GONE or INVISIBLE, so assertNull checks that the field is
     * hidden.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Sending stores the trimmed text encrypted, with read "no", and flags the receiver's Chats
     * entry ".yes" and the sender's ".no". The receiver's view shows it on the left, marks it read
     * and clears their flag.
     */
    @Test
    public void textIsSentEncryptedAndReadOnTheOtherSide() throws Exception {
        String an = name("ann"), bn = name("bob"), a = user(an), b = user(bn), id = chatId(a, b);
        ChatActivity mine = chat(an, b, bn);
        send(mine, "  hello there ");
        Map<String, Object> msg = messages(id).values().iterator().next();
        assertNotEquals("hello there", msg.get("messageText"));
        assertEquals("hello there", crypt((String) msg.get("messageText"), id, false));
        assertEquals("no", msg.get("read"));
        assertTrue(((String) read("Chats/" + b + "/" + a)).endsWith(".yes"));
        assertTrue(((String) read("Chats/" + a + "/" + b)).endsWith(".no"));
        assertEquals("hello there", text(row(mine, 0), R.id.m_chat_message_right));
        assertEquals("", ((EditText) mine.findViewById(R.id.messageText)).getText().toString());

        // chat() pauses and stops the sender's screen first, so only the receiver's screen binds
        // the row and marks it read.
        View theirs = row(chat(bn, a, an), 0);
        assertEquals("hello there", text(theirs, R.id.m_chat_message_left));
        assertNull(text(theirs, R.id.m_chat_message_right));
        assertEquals("yes", read("Messages/" + id + "/" + msg.get("pushID") + "/read"));
        assertTrue(((String) read("Chats/" + b + "/" + a)).endsWith(".no"));
    }

    /**
     * Reply fills the reply bar and stores replyMessage; Copy fills the clipboard; Details says
     * "Read at" or "Delivered at"; Delete removes only the signed-in user's own message.
     */
    @Test
    public void longPressRepliesCopiesShowsDetailsAndDeletesOwnOnly() {
        String an = name("ann"), bn = name("bob"), a = user(an), b = user(bn), id = chatId(a, b);
        send(chat(an, b, bn), "first");
        ChatActivity chat = chat(bn, a, an);
        option(row(chat, 0), 1);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.replyLayout).getVisibility());
        assertEquals("first", ((TextView) chat.findViewById(R.id.replyText)).getText().toString());
        send(chat, "second");
        assertEquals(View.GONE, chat.findViewById(R.id.replyLayout).getVisibility());
        Map<String, Map<String, Object>> all = messages(id);
        assertEquals(2, all.size());
        // With two messages in key order, index 1 is the reply.
        assertEquals("first", all.values().toArray(new Map[0])[1].get("replyMessage"));
        assertEquals("first", text(row(chat, 1), R.id.replyTextRight));
        RecyclerView list = chat.findViewById(R.id.messageRecyclerView);
        RecyclerView.ViewHolder reply = list.findViewHolderForAdapterPosition(1), plain = list.findViewHolderForAdapterPosition(0);
        // Swapping holders checks that the quote follows the message and not the view: the reply
        // holder bound to position 0 must hide both quotes, and the plain holder bound to position
        // 1 must show it.
        list.getAdapter().bindViewHolder(reply, 0);
        list.getAdapter().bindViewHolder(plain, 1);
        assertNull(text(reply.itemView, R.id.replyTextRight));
        assertNull(text(reply.itemView, R.id.replyTextLeft));
        assertEquals("first", text(plain.itemView, R.id.replyTextRight));

        option(row(chat, 0), 2);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Row 0 was read when this side opened it; row 1 is this side's own reply, which the other
        // user has not opened.
        assertTrue(option(row(chat, 0), 0).getMessage().toString().startsWith("Read at "));
        assertTrue(option(row(chat, 1), 0).getMessage().toString().startsWith("Delivered at "));

        // Row 0 was written by the other user, so Delete leaves both messages.
        option(row(chat, 0), 3);
        assertEquals(2, messages(id).size());
        option(row(chat, 1), 3);
        // After the own reply is deleted only the first key is left, so joining the key set gives
        // exactly that key.
        assertEquals(all.keySet().iterator().next(), String.join("", messages(id).keySet()));
    }

    /**
     * Three messages aged 3 hours: the read one with cutOff "2" goes, while the unread one with
     * "2" and the read one with "5" stay. Destroying the chat screen and the group screen shuts
     * down their executor and scheduler.
     */
    @Test
    public void readMessagesPastTheirCutOffAreRemoved() throws Exception {
        String an = name("ann"), bn = name("bob"), a = user(an), b = user(bn), id = chatId(a, b);
        long hour = 3600000, now = System.currentTimeMillis();
        String[][] rows = {{"old", "yes", "2"}, {"unread", "no", "2"}, {"recent", "yes", "5"}};
        for (String[] r : rows) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", a);
            m.put("messageUser", b);
            m.put("messageText", crypt(r[0], id, true));
            m.put("timeStamp", "" + (now - 3 * hour));
            m.put("read", r[1]);
            m.put("cutOff", r[2]);
            m.put("pushID", r[0]);
            m.put("messageTime", "01/01/2020 10:00:00");
            m.put("isText", "text");
            ref("Messages/" + id + "/" + r[0]).setValue(m);
        }
        ChatActivity chat = chat(an, b, bn);
        // Polls up to 100 times at 20 ms, about 2 seconds, while "old" remains; if it never goes,
        // the assertion below fails rather than the test hanging.
        for (int i = 0; i < 100 && messages(id).containsKey("old"); i++) {
            Thread.sleep(20);
        }
        // Keys print in TreeMap order, so "recent" comes before "unread".
        assertEquals("[recent, unread]", messages(id).keySet().toString());
        shown.pause().stop().destroy();
        shown = null;
        assertTrue(chat.executor.isShutdown());
        GroupActivity group = open(GroupActivity.class, an, "GroupName", "crew", "GroupID", "grpcrew", "curUser", an);
        shown.pause().stop().destroy();
        shown = null;
        assertTrue(group.scheduler.isShutdown());
    }

    /**
     * NATIVE graphics mode gives real bitmap encoding and decoding, so the JPEG written below can
     * be cropped and shown.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsCroppedStoredShownAndOpened() throws Exception {
        String an = name("ann"), bn = name("bob"), a = user(an), b = user(bn), id = chatId(a, b);
        ChatActivity chat = chat(an, b, bn);
        sheet(chat, R.id.photoButton);
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        assertEquals("image/*", ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File picture = new File(chat.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning the picked file as the chooser result makes the chat start the cropper with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper is actually run, and its own result code and data are handed back to the
        // chat as the crop result.
        shadowOf(chat).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();

        Map<String, Object> msg = messages(id).values().iterator().next();
        assertEquals("image", msg.get("isText"));
        // The decrypted messageText is a URI whose path must name an existing file.
        String url = crypt((String) msg.get("messageText"), id, false);
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
        assertTrue(((String) read("Chats/" + b + "/" + a)).endsWith(".yes"));
        View image = row(chat, 0);
        assertEquals(View.VISIBLE, image.findViewById(R.id.m_image_right).getVisibility());
        image.performClick();
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(url, view.getStringExtra("image_url"));
        ImageActivity shown = Robolectric.buildActivity(ImageActivity.class, view).setup().get();
        assertNotNull(((android.widget.ImageView) shown.findViewById(R.id.fullImage)).getDrawable());
    }

    /**
     * Opens the sketch screen from the sheet and draws one stroke on the first child of
     * sketchFrame, down at (10, 10) and moving to (90, 70). It then sends and requires the sketch
     * screen to finish.
     */
    private void sketch(AppCompatActivity from) {
        sheet(from, R.id.sketchButton);
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        View pad = ((ViewGroup) sketch.findViewById(R.id.sketchFrame)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 90, 70, 0));
        sketch.findViewById(R.id.sendSketch).performClick();
        idle();
        assertTrue(sketch.isFinishing());
    }

    /**
     * A sketch sent in a chat is stored as an encrypted file URI and shown as a left image to the
     * receiver. In a group it sets the other member's user flag to "yes" and their GroupChats
     * entry to ".yes", and shows the image left with the sender's name as text.
     */
    @Test
    public void sketchIsSentToAChatAndAGroup() throws Exception {
        String an = name("ann"), bn = name("bob"), a = user(an), b = user(bn);
        sketch(chat(an, b, bn));
        String id = chatId(a, b), url = (String) messages(id).values().iterator().next().get("messageText");
        assertTrue(new File(Uri.parse(crypt(url, id, false)).getPath()).isFile());
        assertTrue(((String) read("Chats/" + b + "/" + a)).endsWith(".yes"));
        assertEquals(View.VISIBLE, row(chat(bn, a, an), 0).findViewById(R.id.m_image_left).getVisibility());

        String gid = "grp" + name("g");
        Map<String, Object> group = new HashMap<>();
        group.put("Groupname", gid);
        group.put("Admin", an);
        group.put("GID", gid);
        // Seeds the group by hand with both users as members whose user flag is "no", so the send
        // can be seen to flip it.
        ref("Groups/" + gid).setValue(group);
        ref("GroupChats/" + gid + "/" + a + "/user").setValue("no");
        ref("GroupChats/" + gid + "/" + b + "/user").setValue("no");
        sketch(open(GroupActivity.class, an, "GroupName", gid, "GroupID", gid, "curUser", an));
        assertTrue(((String) read("GroupChats/" + b + "/" + gid)).endsWith(".yes"));
        assertEquals("yes", read("GroupChats/" + gid + "/" + b + "/user"));
        View row = row(open(GroupActivity.class, bn, "GroupName", gid, "GroupID", gid, "curUser", bn), 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.m_image_left).getVisibility());
        assertEquals(an, text(row, R.id.m_chat_message_left));
    }
}
