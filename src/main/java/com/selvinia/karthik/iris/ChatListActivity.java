/*
 * Main screen after sign-in: a navigation drawer, a toolbar search box and a tabbed pager whose
 * pages come from SectionPagerAdapter. onCreate wires the views and then reads the signed-in
 * user's Users record once to fill the drawer header with name and thumbnail. The stored userName
 * is later compared with names typed into the new-contact dialog, and the search box filters the
 * users fragment's list. Drawer items either open other activities or, for a new contact, look the
 * name up under Users and write a request into that user's Contacts node.
 */
package com.selvinia.karthik.iris;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

public class ChatListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Firebase handles; f_users is the Users node and f_contacts is Contacts/<own uid>, both set
     * in onCreate and read by the new-contact dialog in onNavigationItemSelected.
     */
    private FirebaseAuth Auth;
    DatabaseReference database;
    DatabaseReference f_contacts;
    DatabaseReference f_users;
    DatabaseReference f_chats;
    ImageView imageViewIcon;
    SearchView searchView;
    String uid;
    /**
     * Own Username, filled asynchronously in onCreate and null until that read returns.
     */
    String userName;
    String url;
    TextView textViewName;
    ViewPager dashBoardPager;
    TabLayout mainTab;
    SectionPagerAdapter sectionPagerAdapter;
    /**
     * Pager page the search filter applies to; the filter runs only while this is 0.
     */
    int currentItem=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("iris");

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon on the toolbar, and syncState matches that icon to
        // whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header is the first view inside the navigation drawer; the name and avatar views are
        // looked up inside it, not in the activity layout.
        View header=  navigationView.getHeaderView(0);

        sectionPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
        dashBoardPager=findViewById(R.id.DashBoardPager);
        mainTab=findViewById(R.id.mainTabs);
        dashBoardPager.setAdapter(sectionPagerAdapter);
        // setupWithViewPager makes one tab per adapter page and keeps tab selection and page
        // selection in step.
        mainTab.setupWithViewPager(dashBoardPager);

        // Selected and unselected tabs get the same text colour.
        mainTab.setTabTextColors(getResources().getColor(R.color.Jaguar),getResources().getColor(R.color.Jaguar));

        Auth=FirebaseAuth.getInstance();
        database=FirebaseDatabase.getInstance().getReference();
        f_users=database.child("Users");
        // A signed-in user is required here: getCurrentUser returns null when nobody is signed in,
        // and getUid would then throw. uid keys every per-user node used below.
        uid=Auth.getCurrentUser().getUid();
        f_contacts=database.child("Contacts").child(uid);


        imageViewIcon=header.findViewById(R.id.imageViewIcon);
        textViewName=header.findViewById(R.id.textViewTitle);
        f_chats=database.child("Chats").child(uid);


        // One-time read of Users/<uid>; the header is filled when it returns, with Picasso showing
        // the placeholder icon until the thumbnail has loaded.
        f_users.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                userName=dataSnapshot.child("Username").getValue(String.class);
                url=dataSnapshot.child("Thumb_Image").getValue(String.class);

                textViewName.setText(userName);
                Picasso.with(getApplicationContext()).load(url).placeholder(R.drawable.ic_account_circle_black).into(imageViewIcon);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        dashBoardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Called on every scroll step, so the options menu is rebuilt while swiping; each
                // rebuild reruns onCreateOptionsMenu and attaches a new query listener.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does back leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.chat_list, menu);
        MenuItem searchItem=menu.findItem(R.id.action_search);
        // The search action's view is a SearchView; the listener below reacts to every keystroke
        // rather than to submit.
        searchView=(SearchView)searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if(currentItem==0)
                    sectionPagerAdapter.usersFragment.usersAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // New contact: a dialog with a single text field collects a username.
        if (id == R.id.newContact) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("New Contact");
            final EditText input = new EditText(this);
            alert.setView(input);
            input.setHint("Enter Username");
            // Padding in pixels: left 95, top 100, right 100, bottom 60.
            input.setPadding(95,100,100,60);

            alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Names are compared trimmed and lower-cased, so "  Alice " is looked up as
                    // "alice".
                    final String name = input.getText().toString().trim().toLowerCase();
                    // Empty input and the user's own name both end at the "Username Empty" toast.
                    if(!name.equals("") && !name.equals(userName))
                    {
                        // Queries Users children whose Username equals the name; the single-value
                        // listener reads the result once.
                        f_users.orderByChild("Username").equalTo(name).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                if (dataSnapshot.exists()) {
                                    for (final DataSnapshot snap : dataSnapshot.getChildren()) {
                                        // Only the first child whose Username matches exactly is
                                        // handled; break stops after it, so at most one request is
                                        // sent.
                                        if (snap.child("Username").getValue().toString().equals(name)) {
                                            final String newUID = snap.getKey();



                                            // Reads the Contacts child under Contacts/<own uid>
                                            // once to see whether newUID is already listed there.
                                            f_contacts.child("Contacts").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {


                                                    if (dataSnapshot.hasChild(newUID)) {
                                                        Toast.makeText(getApplicationContext(),"User already added",Toast.LENGTH_SHORT).show();
                                                    }
                                                    else
                                                    {

                                                        // The request is stored on the other user's side, at
                                                        // Contacts/<newUID>/Request/<own uid>, with the
                                                        // requester's uid as value; sending it again
                                                        // overwrites the same key.
                                                        database.child("Contacts").child(newUID).child("Request").child(uid).setValue(uid);
                                                        Toast.makeText(getApplicationContext(),"Request sent",Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                    Toast.makeText(getApplicationContext(),"Request not sent",Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            break;
                                        }
                                    }
                                } else {
                                    // The query matched no child at all.
                                    Toast.makeText(getApplicationContext(),"Username does not Exist",Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Toast.makeText(getApplicationContext(),"Request not sent",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),"Username Empty",Toast.LENGTH_SHORT).show();
                    }




                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();

        }
        else if (id == R.id.newGroup) {
            // New group and new post each open their own activity.
            startActivity(new Intent(ChatListActivity.this,GroupCreateActivity.class));

        }
        else if (id == R.id.newPost) {
            startActivity(new Intent(ChatListActivity.this,TextPostActivity.class));

        }
        else if (id == R.id.nav_contact) {
            // Contacts and requests share ContactsActivity; the "Class" extra picks the list,
            // "contacts" or "request".
            Intent intent=new Intent(ChatListActivity.this,ContactsActivity.class);
            intent.putExtra("Class","contacts");
            startActivity(intent);

        } else if (id == R.id.nav_request) {
            Intent intent=new Intent(ChatListActivity.this,ContactsActivity.class);
            intent.putExtra("Class","request");
            startActivity(intent);

        } else if (id == R.id.nav_info) {
            startActivity(new Intent(ChatListActivity.this,HelpActivity.class));
        } else if (id == R.id.Setting) {
            startActivity(new Intent(ChatListActivity.this,SettingsActivity.class));
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer closes after any item, and returning true marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

}
