/*
 * Tests the group screens: creating a group with a cropped picture and that screen's checks, and
 * joining by name, admin and password or by invite link. It also covers the member list's
 * long-press menu for the admin and for others, the groups tab, and group messages. The group
 * helper writes Groups/<gid> and, for each member uid, GroupChats/<gid>/<uid>/user as "no" and
 * GroupChats/<uid>/<gid> as "11.no". Creating and joining are asserted to leave the same values.
 * The signed-in user is whoever Fixtures last created or signed in.
 */
package com.selvinia.karthik.iris;

import static com.selvinia.karthik.iris.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * admin is a user name, not a uid, and members are uids; the gid doubles as the group's name,
     * and the password matches the one that details and join use.
     */
    private static String group(String admin, String... members) {
        String gid = name("g");
        Map<String, Object> g = new HashMap<>();
        g.put("Groupname", gid);
        g.put("Admin", admin);
        g.put("Password", "secret1");
        g.put("GID", gid);
        ref("Groups/" + gid).setValue(g);
        for (String uid : members) {
            ref("GroupChats/" + gid + "/" + uid + "/user").setValue("no");
            ref("GroupChats/" + uid + "/" + gid).setValue("11.no");
        }
        return gid;
    }

    /**
     * Accepts a row view or an activity and anything else throws; unlike ChatTest's helper, it
     * returns the text even when the view is hidden.
     */
    private static String text(Object in, int id) {
        View v = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * The idle lets toasts posted by database callbacks appear first; toasts are not reset, so
     * this is the latest toast of the test so far.
     */
    private static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static GroupCreateActivity open(Intent intent) {
        GroupCreateActivity a = Robolectric.buildActivity(GroupCreateActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Fields fill the group name, admin and password in that order; fewer fields leave the rest as
     * they stand, which the invite test uses by passing none, and more than three throws.
     */
    private static String join(GroupCreateActivity a, String... fields) {
        int[] ids = {R.id.editGName, R.id.editAdmin, R.id.editPassword};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(fields[i]);
        }
        a.findViewById(R.id.joinButton).performClick();
        return toast();
    }

    private static GroupViewActivity details(String gid, String admin, String me) {
        return Robolectric.buildActivity(GroupViewActivity.class, new Intent().putExtra("groupAdmin", admin)
                .putExtra("groupID", gid).putExtra("groupName", gid).putExtra("username", me)
                .putExtra("password", "secret1")).setup().get();
    }

    /**
     * Lays out and checks each row in turn, returning the first whose name matches or null when
     * none does.
     */
    private static View rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), R.id.userNameText).equals(name)) {
                return row(list, i);
            }
        }
        return null;
    }

    /**
     * Long-presses the row and asserts the dialog lists exactly these items, in this order.
     */
    private static AlertDialog menu(View row, String... items) {
        row.performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(items, shadowOf(d).getItems());
        return d;
    }

    private static GroupActivity chat(String gid, String me) {
        return Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("GroupName", gid)
                .putExtra("GroupID", gid).putExtra("curUser", me).putExtra("Picture", "default")).setup().get();
    }

    /**
     * NATIVE graphics mode gives real bitmaps, so the cropped picture can be decoded and its
     * pixels checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createsGroupWithPicture() throws Exception {
        String me = name("ann"), uid = user(me), gname = name("Crew");
        GroupCreateActivity start = open(new Intent());
        start.findViewById(R.id.createButton).performClick();
        NewGroupActivity a = Robolectric.buildActivity(NewGroupActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        a.findViewById(R.id.imageGroup).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File jpg = new File(a.getCacheDir(), "pick.jpg");
        // A fresh TYPE_INT_RGB image is all zero pixels, which is black, so the shown picture's
        // centre must come out black.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        Intent cropping = shadowOf(a).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        shadowOf(a).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals("IMAGE SAVED", toast());
        ImageView icon = a.findViewById(R.id.imageGroup);
        // The picture is set as the icon's background, and the image source stays empty.
        assertNull(icon.getDrawable());
        Bitmap shown = ((BitmapDrawable) icon.getBackground()).getBitmap();
        assertEquals(Color.BLACK, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        ((EditText) a.findViewById(R.id.GroupName)).setText(gname);
        ((EditText) a.findViewById(R.id.PasswordName)).setText("secret1");
        a.findViewById(R.id.createGroup).performClick();
        assertEquals("CREATED GROUP", toast());
        // The creator is a fresh user, so the new group is the only key under their GroupChats
        // node.
        String gid = (String) ((Map<?, ?>) read("GroupChats/" + uid)).keySet().iterator().next();
        assertEquals("11.no", read("GroupChats/" + uid + "/" + gid));
        assertEquals("no", read("GroupChats/" + gid + "/" + uid + "/user"));
        Map<?, ?> g = (Map<?, ?>) read("Groups/" + gid);
        assertEquals(gname.toLowerCase(), g.get("Groupname"));
        assertEquals(me, g.get("Admin"));
        assertEquals("secret1", g.get("Password"));
        assertEquals(gid, g.get("GID"));
        // Each pair gives a Groups field and a storage subfolder prefix; the field must equal that
        // object's download URL, whose path names a non-empty file.
        for (String[] pic : new String[][]{{"Image", ""}, {"Thumb_Image", "THUMBS/"}}) {
            Uri url = FirebaseStorage.getInstance().getReference()
                    .child("DISPLAY_PICS/" + pic[1] + gid + ".jpg").getDownloadUrl().getResult();
            assertEquals(url.toString(), g.get(pic[0]));
            assertTrue(new File(url.getPath()).length() > 0);
        }
        assertTrue(a.isFinishing());
    }

    /**
     * A name of only spaces counts as empty, and a 5-character password is too short; nothing is
     * written and the screen stays open.
     */
    @Test
    public void newGroupRefusesBlankNameAndShortPassword() {
        String uid = user(name("bob"));
        NewGroupActivity a = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.GroupName)).setText("  ");
        ((EditText) a.findViewById(R.id.PasswordName)).setText("secret1");
        a.findViewById(R.id.createGroup).performClick();
        assertEquals("NAME SHOULD NOT BE EMPTY", toast());
        ((EditText) a.findViewById(R.id.GroupName)).setText("crew");
        ((EditText) a.findViewById(R.id.PasswordName)).setText("12345");
        a.findViewById(R.id.createGroup).performClick();
        assertEquals("PASSWORD MINIMUM 6 CHARACTERS", toast());
        assertNull(read("GroupChats/" + uid));
        assertFalse(a.isFinishing());
    }

    /**
     * Name and admin match case-insensitively, since the upper-cased inputs are accepted; a second
     * join by the same user, from a new screen, is refused.
     */
    @Test
    public void joinsByNameAdminAndPasswordOnce() {
        String admin = name("cat"), gid = group(admin, user(admin)), me = user(name("dan"));
        GroupCreateActivity a = open(new Intent());
        assertEquals("JOINED GROUP", join(a, gid.toUpperCase(), admin.toUpperCase(), "secret1"));
        assertEquals("no", read("GroupChats/" + gid + "/" + me + "/user"));
        assertEquals("11.no", read("GroupChats/" + me + "/" + gid));
        assertTrue(a.isFinishing());
        assertEquals("YOU ARE ALREADY A MEMBER OF THIS GROUP", join(open(new Intent()), gid, admin, "secret1"));
    }

    @Test
    public void joinWithWrongPasswordIsRefused() {
        String admin = name("eve"), gid = group(admin, user(admin)), me = user(name("fay"));
        assertEquals("INCORRECT DETAILS", join(open(new Intent()), gid, admin, "secret2"));
        assertNull(read("GroupChats/" + me));
        assertNull(read("GroupChats/" + gid + "/" + me));
    }

    /**
     * The admin's menu for a member offers View and Remove, and Remove deletes both of that
     * member's entries. Another member sees only View, which opens the profile for the chosen uid.
     */
    @Test
    public void adminRemovesMembersOthersOnlyView() {
        String admin = name("gus"), aid = user(admin), bob = name("hal"), bid = user(bob);
        String ida = name("ida"), gid = group(admin, aid, bid, user(ida));
        signIn(admin);
        GroupViewActivity v = details(gid, admin, admin);
        RecyclerView list = v.findViewById(R.id.groupMembers);
        shadowOf(menu(rowOf(list, bob), "View", "Remove")).clickOnItem(1);
        assertEquals("REMOVED", toast());
        assertNull(read("GroupChats/" + gid + "/" + bid));
        assertNull(read("GroupChats/" + bid + "/" + gid));
        // Laying the list out again after the removal is needed before the count and rows reflect
        // it.
        row(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(rowOf(list, bob));

        signIn(ida);
        GroupViewActivity other = details(gid, admin, ida);
        shadowOf(menu(rowOf((RecyclerView) other.findViewById(R.id.groupMembers), admin), "View")).clickOnItem(0);
        assertEquals(aid, shadowOf(other).getNextStartedActivity().getStringExtra("ID"));

        // a long press before the adapter has read who is asking offers only View
        signIn(admin);
        // A new adapter is bound at once, before it has read the signed-in user, and even the
        // admin gets only View.
        ListAdapter early = new ListAdapter(other, Arrays.asList(new Users(bob, bid, "Default", "Default", "0")), "groupList", gid);
        ListAdapter.mViewholder h = early.createViewHolder(list, 0);
        early.bindViewHolder(h, 0);
        menu(h.itemView, "View");
        idle();
    }

    /**
     * The invite sends a share intent whose text is a link, and opening that link fills in the
     * join fields, so join with no typed fields succeeds. A link whose stamp is three hours old
     * shows "INVITE EXPIRED" and leaves the fields empty.
     */
    @Test
    public void inviteLinkFillsInJoinUntilItExpires() {
        String admin = name("jon"), gid = group(admin, user(admin));
        GroupViewActivity v = details(gid, admin, admin);
        v.findViewById(R.id.inviteButton).performClick();
        Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String me = user(name("kim"));
        GroupCreateActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT))));
        assertEquals(gid, text(a, R.id.editGName));
        assertEquals(admin, text(a, R.id.editAdmin));
        assertEquals("secret1", text(a, R.id.editPassword));
        assertEquals("JOINED GROUP", join(a));
        assertEquals("no", read("GroupChats/" + gid + "/" + me + "/user"));

        // The gid parameter carries the group id, a dot and a time in milliseconds 3 * 3600000 ms,
        // three hours, in the past.
        String old = "https://iris.page.link/group?gid=" + gid + "." + (System.currentTimeMillis() - 3 * 3600000);
        a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://iris.page.link").buildUpon()
                .appendQueryParameter("link", old).build()));
        assertEquals("INVITE EXPIRED", toast());
        assertEquals("", text(a, R.id.editGName));
    }

    /**
     * The groups tab lists the newer entry first, with the unread mark for ".yes". A click opens
     * the group chat with gid as both id and name, View opens the details with the admin, and
     * Leave removes both entries so one row remains.
     */
    @Test
    public void groupsTabListsOpensViewsAndLeaves() {
        String me = name("lea"), uid = user(me), old = group(me, uid), fresh = group(me, uid);
        long now = System.currentTimeMillis();
        // Replaces the helper's values with times 5000 ms apart and opposite flags, so the order
        // and the marks are defined.
        ref("GroupChats/" + uid + "/" + old).setValue((now - 5000) + ".no");
        ref("GroupChats/" + uid + "/" + fresh).setValue(now + ".yes");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GroupFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.recyclerViewGroup);
        View top = row(list, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(fresh, text(top, R.id.userNameText));
        assertEquals(View.VISIBLE, top.findViewById(R.id.unreadMessage).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.unreadMessage).getVisibility());

        top.performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(fresh, open.getStringExtra("GroupID"));
        assertEquals(fresh, open.getStringExtra("GroupName"));
        assertEquals(me, open.getStringExtra("curUser"));
        shadowOf(menu(top, "View", "Leave")).clickOnItem(0);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(GroupViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(fresh, view.getStringExtra("groupID"));
        assertEquals(me, view.getStringExtra("groupAdmin"));

        shadowOf(menu(top, "View", "Leave")).clickOnItem(1);
        idle();
        assertNull(read("GroupChats/" + uid + "/" + fresh));
        assertNull(read("GroupChats/" + fresh + "/" + uid));
        assertEquals(old, text(row(list, 0), R.id.userNameText));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * A sent group message is stored encrypted with the sender's name in idname, and it flags the
     * other member. The sender's own view leaves read at "no", and the other member's view sets it
     * to "yes".
     */
    @Test
    public void groupMessageReachesMembersAndIsReadOnceAllSawIt() {
        String ann = name("max"), aid = user(ann), bob = name("ned"), bid = user(bob), gid = group(ann, aid, bid);
        signIn(ann);
        GroupActivity a = chat(gid, ann);
        ((EditText) a.findViewById(R.id.messageText)).setText("hello team");
        a.findViewById(R.id.sendButton).performClick();
        idle();
        Map<?, ?> sent = (Map<?, ?>) read("Messages/" + gid);
        assertEquals(1, sent.size());
        String push = (String) sent.keySet().iterator().next();
        Map<?, ?> m = (Map<?, ?>) sent.get(push);
        assertNotEquals("hello team", m.get("messageText"));
        assertEquals(ann, m.get("idname"));
        assertEquals("yes", read("GroupChats/" + gid + "/" + bid + "/user"));
        assertTrue(((String) read("GroupChats/" + bid + "/" + gid)).endsWith(".yes"));
        // Laying out binds the sender's own row, and read must stay "no" afterwards.
        row((RecyclerView) a.findViewById(R.id.messageRecyclerView), 0);
        idle();
        assertEquals("no", read("Messages/" + gid + "/" + push + "/read"));

        signIn(bob);
        GroupActivity b = chat(gid, bob);
        RecyclerView list = b.findViewById(R.id.messageRecyclerView);
        View r = row(list, 0);
        // A received group message shows the sender's name, a newline and the text in the left
        // bubble.
        assertEquals(ann + "\nhello team", text(r, R.id.m_chat_message_left));
        assertEquals(View.GONE, r.findViewById(R.id.m_chat_message_right).getVisibility());
        idle();
        assertEquals("yes", read("Messages/" + gid + "/" + push + "/read"));

        // a reply quotes its message on its own row only, whichever row view shows it
        menu(r, "Details", "Reply", "Copy");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) b.findViewById(R.id.messageText)).setText("on it");
        b.findViewById(R.id.sendButton).performClick();
        assertEquals("hello team", text(row(list, 1), R.id.replyTextRight));
        // Swapping the bindings checks that the reply quote stays with the reply's position and
        // never carries over to the plain message's row.
        RecyclerView.ViewHolder plain = list.findViewHolderForAdapterPosition(0), reply = list.findViewHolderForAdapterPosition(1);
        list.getAdapter().bindViewHolder(reply, 0);
        list.getAdapter().bindViewHolder(plain, 1);
        assertEquals(View.GONE, reply.itemView.findViewById(R.id.replyTextRight).getVisibility());
        assertEquals(View.GONE, reply.itemView.findViewById(R.id.replyTextLeft).getVisibility());
        assertEquals("hello team", text(plain.itemView, R.id.replyTextRight));
    }
}
