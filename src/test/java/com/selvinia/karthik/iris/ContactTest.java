/*
 * Tests the contact flow: requesting a contact by name from the main list's navigation menu and
 * the refusals of that dialog. It also covers the click menus on the contacts and requests
 * screens, the chats tab and the profile screen. Fixtures.user signs in each account it makes, so
 * the last user() call in a test sets the acting user. Checks read back the
 * Contacts/<uid>/Request, Contacts/<uid>/Contacts and Chats nodes, along with toast texts and the
 * intents the screens start.
 */
package com.selvinia.karthik.iris;

import static com.selvinia.karthik.iris.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    private ChatListActivity main() {
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Resetting the toasts first means the returned text comes from this attempt only, or is null
     * if it showed none. The name goes into the dialog's first EditText, and the positive button
     * submits it.
     */
    private String add(ChatListActivity a, String name) {
        ShadowToast.reset();
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.newContact));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private <T extends Activity> T open(Class<T> type, String key, String value) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(key, value)).setup().get();
    }

    private View row(Activity a, int id, int position) {
        return Fixtures.row((RecyclerView) a.findViewById(id), position);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.userNameText)).getText().toString();
    }

    private static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Requires that the next started activity is ChatActivity, carrying otherID and UserName for
     * the chosen user.
     */
    private static void assertChat(Activity from, String uid, String name) {
        Intent chat = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(uid, chat.getStringExtra("otherID"));
        assertEquals(name, chat.getStringExtra("UserName"));
    }

    /**
     * The name matches after trimming and lower-casing, so " " plus the upper-cased name still
     * succeeds. The request is stored under the other user's Request node, keyed by and holding
     * the sender's uid.
     */
    @Test
    public void newContactSendsRequestByName() {
        String other = name("ann");
        String oid = user(other);
        String uid = user(name("bob"));
        assertEquals("Request sent", add(main(), " " + other.toUpperCase()));
        assertEquals(uid, read("Contacts/" + oid + "/Request/" + uid));
    }

    /**
     * The signed-in user is the last one created. A blank name and the user's own name both give
     * "Username Empty", and neither user gains a Request node.
     */
    @Test
    public void newContactRefusesEmptyOwnUnknownAndAddedNames() {
        String other = name("cat");
        String oid = user(other);
        String me = name("dan");
        String uid = user(me);
        // Makes the other user already a contact, which triggers the "User already added" refusal.
        ref("Contacts/" + uid + "/Contacts/" + oid).setValue(oid);
        ChatListActivity a = main();
        assertEquals("Username Empty", add(a, "  "));
        assertEquals("Username Empty", add(a, me));
        assertEquals("Username does not Exist", add(a, name("nobody")));
        assertEquals("User already added", add(a, other));
        assertNull(read("Contacts/" + oid + "/Request"));
        assertNull(read("Contacts/" + uid + "/Request"));
    }

    /**
     * On the contacts screen, item 0 of a row's menu opens the chat and finishes the screen. Item
     * 1 removes the contact and the Chats nodes for both users.
     */
    @Test
    public void contactsMessageOrRemove() {
        String other = name("eve");
        String oid = user(other);
        String uid = user(name("fay"));
        // Writes the contact and a chat entry in both directions, so removal can be checked on
        // each side.
        for (String[] p : new String[][]{{uid, oid}, {oid, uid}}) {
            ref("Contacts/" + p[0] + "/Contacts/" + p[1]).setValue(p[1]);
            ref("Chats/" + p[0] + "/" + p[1]).setValue("1700000000000.no");
        }
        ContactsActivity a = open(ContactsActivity.class, "Class", "contacts");
        View row = row(a, R.id.contactList, 0);
        assertEquals(other, text(row));
        row.performClick();
        pick(0);
        assertChat(a, oid, other);
        assertTrue(a.isFinishing());

        row.performClick();
        pick(1);
        assertEquals("CONTACT REMOVED", ShadowToast.getTextOfLatestToast());
        assertNull(read("Contacts/" + uid + "/Contacts"));
        assertNull(read("Contacts/" + oid + "/Contacts"));
        assertNull(read("Chats/" + uid));
        assertNull(read("Chats/" + oid));
    }

    /**
     * Accepting adds the contact in both directions and clears the Request node; rejecting clears
     * it without adding anything for either user.
     */
    @Test
    public void requestsAcceptOrReject() {
        String one = name("gil");
        String oneId = user(one);
        String two = name("hal");
        String twoId = user(two);
        String uid = user(name("ivy"));
        ref("Contacts/" + uid + "/Request/" + oneId).setValue(oneId);
        ContactsActivity a = open(ContactsActivity.class, "Class", "request");
        View row = row(a, R.id.contactList, 0);
        assertEquals(one, text(row));
        row.performClick();
        pick(0);
        assertEquals("CONTACT ADDED", ShadowToast.getTextOfLatestToast());
        assertEquals(oneId, read("Contacts/" + uid + "/Contacts/" + oneId));
        assertEquals(uid, read("Contacts/" + oneId + "/Contacts/" + uid));
        assertNull(read("Contacts/" + uid + "/Request"));

        ref("Contacts/" + uid + "/Request/" + twoId).setValue(twoId);
        // The second request is written while the screen is open and shows up as row 0, so the
        // list updates live.
        row = row(a, R.id.contactList, 0);
        assertEquals(two, text(row));
        row.performClick();
        pick(1);
        assertEquals("CONTACT REJECTED", ShadowToast.getTextOfLatestToast());
        assertNull(read("Contacts/" + uid + "/Request"));
        assertNull(read("Contacts/" + uid + "/Contacts/" + twoId));
        assertNull(read("Contacts/" + twoId));
    }

    /**
     * Detach and attach destroy and recreate the fragment's view, yet data still holds the one
     * chat. After the fragment is removed, a new Chats entry leaves data at one, so listening
     * ended with the fragment and not with a view.
     */
    @Test
    public void chatsTabStopsListeningOnceClosedWhateverItsViews() {
        String oid = user(name("mia")), uid = user(name("ned"));
        ref("Chats/" + uid + "/" + oid).setValue("1700000000000.no");
        FragmentManager fm = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        UsersFragment f = new UsersFragment();
        fm.beginTransaction().add(android.R.id.content, f).commitNow();
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
        idle();
        assertEquals(1, f.data.size());
        fm.beginTransaction().remove(f).commitNow();
        ref("Chats/" + uid + "/" + user(name("oli"))).setValue("1700000001000.no");
        idle();
        assertEquals(1, f.data.size());
    }

    /**
     * The entry at 1700000005000 is 5000 ms newer than the other and comes first, and its ".yes"
     * ending shows the unread mark. The ".no" one leaves it INVISIBLE. A long press offers 0 to
     * view the profile and 1 to delete only that chat entry.
     */
    @Test
    public void chatsNewestFirstWithUnreadMarkOpenViewDelete() {
        String old = name("jon");
        String oldId = user(old);
        String recent = name("kim");
        String recentId = user(recent);
        String uid = user(name("lea"));
        ref("Chats/" + uid + "/" + oldId).setValue("1700000000000.no");
        ref("Chats/" + uid + "/" + recentId).setValue("1700000005000.yes");
        ChatListActivity a = main();
        View first = row(a, R.id.recyclerView, 0);
        View second = row(a, R.id.recyclerView, 1);
        assertEquals(recent, text(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.unreadMessage).getVisibility());
        assertEquals(old, text(second));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.unreadMessage).getVisibility());

        first.performClick();
        assertChat(a, recentId, recent);
        second.performLongClick();
        pick(0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(oldId, view.getStringExtra("ID"));
        second.performLongClick();
        pick(1);
        assertNull(read("Chats/" + uid + "/" + oldId));
        assertEquals("1700000005000.yes", read("Chats/" + uid + "/" + recentId));
    }

    /**
     * The profile is loaded from the ID extra, and the message button opens the chat and finishes
     * the screen.
     */
    @Test
    public void profileShowsNameAndMessages() {
        String other = name("max");
        String oid = user(other);
        user(name("ned"));
        ViewActivity a = open(ViewActivity.class, "ID", oid);
        idle();
        assertEquals(other, ((TextView) a.findViewById(R.id.settingsName)).getText().toString());
        a.findViewById(R.id.messageContact).performClick();
        assertChat(a, oid, other);
        assertTrue(a.isFinishing());
    }
}
