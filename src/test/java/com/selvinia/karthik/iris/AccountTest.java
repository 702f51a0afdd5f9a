package com.selvinia.karthik.iris;

import static com.selvinia.karthik.iris.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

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

    @Test
    public void registeredAccountLogsInAndSeesItsName() {
        String name = name("karthik");
        RegisterActivity registered = register(name + "@mail.test", name, "secret1", "secret1");
        Intent next = shadowOf(registered).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(name + "@mail.test");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("wrong1");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        assertEquals("LOGIN FAILED", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        idle();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatListActivity.class.getName(), main.getComponent().getClassName());
        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class, main).setup().get();
        idle();
        assertEquals(name, ((TextView) chats.findViewById(R.id.textViewTitle)).getText().toString());
        Map<?, ?> user = (Map<?, ?>) read("Users/" + FirebaseAuth.getInstance().getUid());
        assertEquals("Default", user.get("Image"));
    }
}
