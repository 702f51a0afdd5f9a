/*
 * Robolectric tests that drive the social screens through their real views and check the results
 * in Firestore, in the Realtime Database and in the UI. They cover text posting, the feed seen by
 * contacts, likes, messaging, refresh, expiry of old posts, comments, feed updates across stop and
 * restart, and push notification text. The helpers do the setup: feed() hosts a fresh
 * SocialFragment, titles() reduces the shown rows to strings, doc() reads one Firestore document,
 * and post() seeds a post together with its Posts entry. Tests call idle() after writes and clicks
 * so queued callbacks run before the next assertion.
 */
package com.selvinia.karthik.iris;

import static com.selvinia.karthik.iris.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Each call builds a new host activity and fragment. commitNow attaches the fragment at once,
     * and idle() lets its first loads arrive before any rows are read. The assertions therefore
     * expect the feed of whichever account the latest user(...) call set up.
     */
    private static SocialFragment feed() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SocialFragment f = new SocialFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        return f;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> titles(SocialFragment f) {
        List<String> t = new ArrayList<>();
        // Counts the adapter's items, not the RecyclerView's children, and joins three TextViews
        // with "|". For example, a row with title Hello, name poster and info First post gives
        // "Hello|poster|First post".
        for (int i = 0; i < f.recyclerView.getAdapter().getItemCount(); i++) {
            View r = row(f.recyclerView, i);
            t.add(text(r, R.id.socialTitle) + "|" + text(r, R.id.socialName) + "|" + text(r, R.id.socialInfo));
        }
        return t;
    }

    private static DocumentSnapshot doc(String path, String id) {
        // The one-element array lets the lambda pass the snapshot out. idle() lets the first event
        // arrive, and the listener is removed so it stops firing during later steps. A document
        // that is deleted or was never written still arrives as a snapshot, so getString and
        // getLong on it give null instead of throwing.
        DocumentSnapshot[] s = {null};
        ListenerRegistration r = FirebaseFirestore.getInstance().collection(path).document(id)
                .addSnapshotListener((v, e) -> s[0] = v);
        idle();
        r.remove();
        return s[0];
    }

    // writes <uid>/<pid> and its Posts entry; returns the Posts entry id
    private static String post(String uid, String pid, String title, long time) {
        Map<String, Object> p = new HashMap<>();
        p.put("Title", title);
        p.put("Info", "info");
        // Votes is stored as a string, and the like test compares it with "1" and "0" as strings.
        p.put("Votes", "0");
        p.put("Text", true);
        p.put("Time", time);
        p.put("Name", "n");
        FirebaseFirestore.getInstance().collection(uid).document(pid).set(p);
        Map<String, Object> e = new HashMap<>();
        e.put("UID", uid);
        e.put("PID", pid);
        // The entry holds only UID and PID, which point back to the post document written above.
        String id = name("e");
        FirebaseFirestore.getInstance().collection("Posts").document(id).set(e);
        return id;
    }

    @Test
    public void textPostShowsToPosterAndContactsOnly() {
        String poster = name("poster");
        String pUid = user(poster);
        TextPostActivity write = Robolectric.buildActivity(TextPostActivity.class).create().get();
        ((TextView) write.findViewById(R.id.editTitle)).setText("Hello");
        // Only the title is filled, so this click is refused with the empty-fields toast.
        write.findViewById(R.id.buttonPost).performClick();
        assertEquals("FIELDS CANNOT BE EMPTY", ShadowToast.getTextOfLatestToast());
        ((TextView) write.findViewById(R.id.editInfo)).setText("First post");
        // Both fields are set now, but no idle() has run yet, so the poster's name has not loaded.
        // The click is refused and the screen stays open.
        write.findViewById(R.id.buttonPost).performClick();
        assertEquals("NAME NOT LOADED YET, TRY AGAIN", ShadowToast.getTextOfLatestToast());
        assertFalse(write.isFinishing());
        // After idle() the name has loaded. The third click saves the post, shows the toast and
        // finishes the activity.
        idle();
        write.findViewById(R.id.buttonPost).performClick();
        idle();
        assertEquals("POST ADDED", ShadowToast.getTextOfLatestToast());
        assertTrue(write.isFinishing());
        List<String> shown = List.of("Hello|" + poster + "|First post");
        assertEquals(shown, titles(feed()));

        String viewer = user(name("viewer"));
        // The viewer sees the poster's post only after the poster's uid is stored under the
        // viewer's Contacts node. A stranger with no contacts gets an empty feed.
        ref("Contacts/" + viewer + "/Contacts/" + pUid).setValue(pUid);
        assertEquals(shown, titles(feed()));
        user(name("stranger"));
        assertEquals(List.of(), titles(feed()));
    }

    @Test
    public void feedLikesMessagesAndRefreshes() {
        String pUid = user(name("poster"));
        String pid = name("p");
        // Both posts are stored, but only pUid is the viewer's contact, so the feed starts with
        // one row.
        post(pUid, pid, "Liked", System.currentTimeMillis());
        String other = user(name("other"));
        post(other, name("p"), "Later", System.currentTimeMillis());
        String viewer = user(name("viewer"));
        ref("Contacts/" + viewer + "/Contacts/" + pUid).setValue(pUid);
        SocialFragment f = feed();
        assertEquals(List.of("Liked|n|info"), titles(f));

        // A first click stores the viewer's uid in a field named after that uid and raises Votes
        // to "1". A second click removes that field and brings Votes back to "0", so the button
        // toggles.
        row(f.recyclerView, 0).findViewById(R.id.likeButton).performClick();
        assertEquals("1", text(row(f.recyclerView, 0), R.id.likeCount));
        assertEquals(viewer, doc(pUid, pid).getString(viewer));
        assertEquals("1", doc(pUid, pid).getString("Votes"));
        row(f.recyclerView, 0).findViewById(R.id.likeButton).performClick();
        assertEquals("0", text(row(f.recyclerView, 0), R.id.likeCount));
        assertNull(doc(pUid, pid).getString(viewer));
        assertEquals("0", doc(pUid, pid).getString("Votes"));

        // The message button starts ViewActivity and passes the poster's uid, not the post id, as
        // extra "ID".
        row(f.recyclerView, 0).findViewById(R.id.messageButton).performClick();
        Intent view = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(pUid, view.getStringExtra("ID"));

        // The new contact does not show until onRefresh() reloads the feed. The order of the two
        // rows is not asserted.
        ref("Contacts/" + viewer + "/Contacts/" + other).setValue(other);
        f.onRefresh();
        idle();
        assertEquals(2, titles(f).size());
        assertTrue(titles(f).contains("Later|n|info"));
    }

    @Test
    public void postsOverThreeDaysOldAreDeletedWhenTheFeedLoads() {
        String uid = user(name("poster"));
        String old = name("p"), fresh = name("p");
        long now = System.currentTimeMillis();
        // 86400000 ms is one day. The old post is three days plus one minute old, and the fresh
        // one is one minute short of three days, so only the old one is past the limit.
        String oldEntry = post(uid, old, "Old", now - 3 * 86400000L - 60000);
        String freshEntry = post(uid, fresh, "Fresh", now - 3 * 86400000L + 60000);
        // Loading the feed removes the old post's document and its Posts entry, and it does not
        // show the old post.
        assertEquals(1, feed().recyclerView.getAdapter().getItemCount());
        assertNull(doc(uid, old).getLong("Time"));
        assertNull(doc("Posts", oldEntry).getString("PID"));
        assertNotNull(doc(uid, fresh).getLong("Time"));
        assertEquals(fresh, doc("Posts", freshEntry).getString("PID"));
    }

    @Test
    public void commentsAreListedAndAdded() {
        String poster = user(name("poster"));
        String pid = name("p");
        CollectionReference comments = FirebaseFirestore.getInstance().collection(poster).document(pid).collection("Comments");
        Map<String, Object> c = new HashMap<>();
        c.put("Comment", "unsigned");
        // The first comment has no Name field, which checks that a comment without a name is still
        // listed.
        comments.document().set(c);
        c.put("Name", "alice");
        c.put("Comment", "nice");
        comments.document().set(c);
        String me = name("me");
        user(me);
        Intent i = new Intent().putExtra("postID", pid).putExtra("posterID", poster);
        ActivityController<CommentActivity> screen = Robolectric.buildActivity(CommentActivity.class, i).create().start();
        CommentActivity a = screen.get();
        ((TextView) a.findViewById(R.id.commentText)).setText(" great ");
        a.findViewById(R.id.commentButton).performClick();
        // This click comes before idle(), while the commenter's name is still loading, so it is
        // refused.
        assertEquals("NAME NOT LOADED YET, TRY AGAIN", ShadowToast.getTextOfLatestToast());
        idle();
        RecyclerView list = a.findViewById(R.id.commentRecyclerView);
        // The assertions expect the rows in the order the comments were written.
        assertEquals("unsigned", text(row(list, 0), R.id.textComment));
        assertEquals("alice", text(row(list, 1), R.id.textUsername));
        assertEquals("nice", text(row(list, 1), R.id.textComment));
        a.findViewById(R.id.commentButton).performClick();
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(me, text(row(list, 2), R.id.textUsername));
        assertEquals("great", text(row(list, 2), R.id.textComment));
        // The input is read through the decor view; after a send it must be empty.
        assertEquals("", text(a.getWindow().getDecorView(), R.id.commentText));

        // back after leaving the screen, comments added meanwhile show
        screen.stop();
        // c still holds Name alice, so this adds alice's comment "later" while the screen is
        // stopped.
        c.put("Comment", "later");
        comments.document().set(c);
        screen.restart();
        idle();
        assertEquals("later", text(row(list, 3), R.id.textComment));
    }

    @Test
    public void feedListensOnlyWhileShown() {
        String me = user(name("poster")), first = name("p");
        long now = System.currentTimeMillis();
        post(me, first, "First", now);
        post(me, name("p"), "Second", now);
        // Unlike feed(), the controller is kept here so the host can be paused, stopped and
        // restarted.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        SocialFragment f = new SocialFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        assertEquals(2, titles(f).size());

        host.pause().stop();
        // While the host is stopped, a vote change and a third post are written. f.data still
        // holds two posts, both with Votes "0", so neither update reached the fragment.
        FirebaseFirestore.getInstance().collection(me).document(first).update(Map.of("Votes", "5"));
        post(me, name("p"), "Third", now);
        idle();
        assertEquals(2, f.data.size());
        for (SocialFragment.SocialInfo p : f.data) {
            assertEquals("0", p.Votes);
        }
        // Once the host is back, the third post shows.
        host.restart().resume();
        idle();
        assertEquals(3, titles(f).size());
        assertTrue(titles(f).contains("Third|n|info"));
    }

    @Test
    public void notificationTextForId1And2() {
        // Each message's ID is expected to become the notification id, read back through the
        // NotificationManager shadow. ID "1" should say new messages and ID "2" new request.
        FirebaseMessagingService s = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        s.onMessageReceived(new RemoteMessage.Builder("to").addData("ID", "1").build());
        s.onMessageReceived(new RemoteMessage.Builder("to").addData("ID", "2").build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n1 = shadowOf(nm).getNotification(1), n2 = shadowOf(nm).getNotification(2);
        assertEquals("You have new messages", n1.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("You have new request", n2.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
