/*
 * Robolectric tests that drive the account screens through their real views. They cover
 * registering and signing in, the register form's input checks, the three-tab main screen with
 * search before and after a recreate, the drawer's post, help and settings entries, and picking,
 * cropping and saving a new profile picture. Each test builds activities with Robolectric, clicks
 * views and runs pending work with idle(). It then checks toasts, started intents and database
 * values read back through the Fixtures helpers.
 */
package com.selvinia.karthik.iris;

import static com.selvinia.karthik.iris.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Fills the fields in the order email, name, password, repeat, clicks register and runs
     * pending work, so the caller can check the toast and the started intents.
     */
    private RegisterActivity register(String email, String name, String pass, String repeat) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.password)).setText(pass);
        ((EditText) activity.findViewById(R.id.passwordRepeat)).setText(repeat);
        activity.findViewById(R.id.registerButton).performClick();
        idle();
        return activity;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the main screen, selects a drawer item by calling its listener method directly, and
     * returns the intent that the selection started.
     */
    private Intent drawer(int item) {
        ChatListActivity main = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void registeredAccountLogsInAndSeesItsName() {
        String name = name("karthik");
        RegisterActivity registered = register(name + "@mail.test", name, "secret1", "secret1");
        // A successful registration opens LoginActivity and leaves nobody signed in.
        Intent next = shadowOf(registered).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(name + "@mail.test");
        // With only the email filled, the empty-fields check fires before any sign-in.
        login.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals("FIELDS CANNOT BE EMPTY", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.loginPassword)).setText("wrong1");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals("LOGIN FAILED", ShadowToast.getTextOfLatestToast());
        // A failed sign-in starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), main.getComponent().getClassName());
        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class, main).setup().get();
        idle();
        // The main screen's title shows the name given at registration.
        assertEquals(name, text(chats, R.id.textViewTitle));
        Map<?, ?> user = (Map<?, ?>) read("Users/" + FirebaseAuth.getInstance().getUid());
        // A new account's Image is "Default", the value SettingsActivity skips when loading the
        // picture.
        assertEquals("Default", user.get("Image"));
    }

    @Test
    public void registrationRefusesBadInputWithItsToast() {
        String taken = name("taken"), free = name("free");
        user(taken);
        // Each row holds name, password, repeat and the expected toast. The name taken is set up
        // with user() first.
        String[][] cases = {
                {taken, "secret1", "secret1", "USERNAME ALREADY IN USE"},
                {free, "secret1", "secret1", "FIELDS CANNOT BE EMPTY"},
                {"abc12", "secret1", "secret1", "USERNAME MUST BE MINIMUM 6 CHARACTERS"},
                {free, "abc", "abc", "PASSWORD MUST BE MINIMUM 6 CHARACTERS"},
                {free, "secret1", "secret2", "PASSWORDS DON'T MATCH"},
                {free + "_x", "secret1", "secret1", "USERNAME MUST CONTAIN ONLY NUMBERS AND LETTERS"}};
        for (String[] c : cases) {
            // Only the empty-fields case blanks the email; every other case gets a fresh address.
            String email = c[3].startsWith("FIELDS") ? "" : free + "@mail.test";
            RegisterActivity activity = register(email, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // No refused case may start another activity.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Types the query into the toolbar's search view, waits until the list has exactly one row,
     * and checks that row's name.
     */
    private static void search(ChatListActivity main, String query, String found) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // The filtered count may not change at once. Up to 500 rounds of idling plus a 5 ms sleep
        // bound the sleeping at about 2.5 seconds.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != 1; i++) {
            idle();
            Thread.sleep(5);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(found, ((TextView) row(list, 0).findViewById(R.id.userNameText)).getText().toString());
    }

    @Test
    public void mainScreenHasThreeTabsAndSearchFiltersChats() throws InterruptedException {
        String alpha = name("alpha"), beta = name("beta");
        String alphaId = user(alpha), betaId = user(beta), me = user(name("me"));
        // Gives the third user two chat entries, in the <time>.<flag> form the app writes.
        ref("Chats/" + me + "/" + alphaId).setValue("1000.no");
        ref("Chats/" + me + "/" + betaId).setValue("2000.no");
        ActivityController<ChatListActivity> controller = Robolectric.buildActivity(ChatListActivity.class).setup();
        ChatListActivity main = controller.get();
        idle();
        TabLayout tabs = main.findViewById(R.id.mainTabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Chats Groups Social", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText());
        // Both chats are listed before any search.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        search(main, "alpha", alpha);
        // turned: the screen is made anew around the Chats tab that the manager kept
        main = controller.recreate().get();
        idle();
        // Searches on the recreated activity, whose pager adapter picks up the kept Chats fragment
        // in instantiateItem.
        search(main, "beta", beta);
    }

    @Test
    public void drawerNewPostOpensTextPost() {
        user(name("post"));
        Intent post = drawer(R.id.newPost);
        assertEquals(TextPostActivity.class.getName(), post.getComponent().getClassName());
        // Builds the started post screen and checks that it has its post button.
        assertNotNull(Robolectric.buildActivity(TextPostActivity.class, post).setup().get().findViewById(R.id.buttonPost));
    }

    @Test
    public void drawerInfoOpensHelpText() {
        user(name("help"));
        Intent help = drawer(R.id.nav_info);
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // Checks that the help screen's text mentions the search box.
        assertTrue(find(activity.getWindow().getDecorView(), TextView.class).getText().toString()
                .contains("The search box filters them by name"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsShowsNameAndSavesNewPicture() throws Exception {
        String name = name("pic"), uid = user(name);
        Intent open = drawer(R.id.Setting);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        idle();
        assertEquals(name, text(settings, R.id.settingsUsername));

        settings.findViewById(R.id.settingsPicture).performClick();
        // The picture click starts a chooser for a result, and the chooser wraps the gallery pick
        // intent.
        IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        File photo = new File(settings.getCacheDir(), name + ".jpg");
        // Writes a 60 by 40 JPEG to the cache directory, whose file URI is then returned as the
        // gallery result.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The gallery result made SettingsActivity start the cropper. The test runs
        // CropImageActivity itself and passes its result code and intent back.
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup();
        shadowOf(settings).receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        idle();
        // The toast shows only after both uploads and both URL lookups have succeeded.
        assertEquals("IMAGE SAVED", ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{"Image", "Thumb_Image"}) {
            String url = (String) read("Users/" + uid + "/" + key);
            assertNotEquals("Default", url);
            // Each saved URL points to an existing file and is no longer "Default".
            assertTrue(new File(Uri.parse(url).getPath()).isFile());
        }
    }
}
