/*
 * Shows a swipe-to-refresh feed of posts and lets the user like them. Post ids come from the
 * Firestore "Posts" collection, each entry points to a post document in a collection named by the
 * poster's uid, and a post is kept only if the poster is the current user or a key under their
 * Realtime Database contacts. getData returns a new list at once and fills it later from the
 * listeners, and the adapter holds that same list instance. onRefresh and onStart build a new
 * adapter from a fresh getData call. onStop removes every listener and clears topicListener, which
 * tells onStart to load again.
 */
package com.selvinia.karthik.iris;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    RecyclerView recyclerView;
    /**
     * Current feed list. getData replaces it with a new instance, and the listener callbacks add
     * to whichever list is held here at the time they run.
     */
    List<SocialInfo> data;
    SwipeRefreshLayout swipeRefreshLayout;
    String userID;
    /**
     * Listener on the "Posts" collection. It is set back to null in onStop, and onStart reloads
     * only when it is null.
     */
    ListenerRegistration topicListener;
    /**
     * Last post listener registered; it is also held in postListeners.
     */
    ListenerRegistration postListener;
    LinearLayoutManager linearLayoutManager;
    private SocialAdapter socialAdapter;
    /**
     * Working value for the age cutoff in isExist.
     */
    Long time;
    /**
     * One registration per post listener of the current load, removed together in getData and
     * onStop.
     */
    List<ListenerRegistration> postListeners = new ArrayList<>();
    DatabaseReference databaseReference;
    /**
     * Points at Contacts/<uid>/Contacts; the poster's uid must be a child key here for the post to
     * show.
     */
    DatabaseReference contactReference;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.Jaguar));
        recyclerView = view.findViewById(R.id.statusView);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // The inserted-item observer below reads visible positions from this layout manager.
        linearLayoutManager.setStackFromEnd(true);
        // getUid is called straight on the current user, so a signed-in user is required.
        userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        databaseReference = FirebaseDatabase.getInstance().getReference().child("Users");
        contactReference = FirebaseDatabase.getInstance().getReference().child("Contacts").child(userID).child("Contacts");


        // The posted runnable runs after onCreateView returns. Its getData call therefore comes
        // after the one below, removes that call's listeners, and replaces socialAdapter with a
        // new adapter.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                socialAdapter = new SocialAdapter(getContext(), getData());
                recyclerView.setAdapter(socialAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // getData returns at once with an empty list, so the spinner is turned off
                // straight away rather than when posts arrive.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        socialAdapter = new SocialAdapter(getActivity(), getData());

        // Scrolls to newly inserted rows when nothing is fully visible (-1), or when the insert
        // lands at the end and the row just before it was the last fully visible one. Example:
        // with 10 items after inserting at 9, positionStart 9 >= 9, and a last visible position of
        // 8 scrolls to 9.
        socialAdapter.registerAdapterDataObserver(new  RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int messageCount = socialAdapter.getItemCount();
                int lastVisiblePosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (messageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {

                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });

        return view;
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        socialAdapter = new SocialAdapter(getContext(), getData());
        recyclerView.setAdapter(socialAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Builds the feed asynchronously. It returns the new empty list, which the index and post
     * listeners fill as snapshots and contact reads arrive.
     */
    public List<SocialFragment.SocialInfo> getData() {
        data = new ArrayList<>();
        // The listeners of an earlier load are removed before the feed loads again
        if (topicListener != null) {
            topicListener.remove();
        }
        for (ListenerRegistration listener : postListeners) {
            listener.remove();
        }
        postListeners.clear();
        // Fires on every change to the "Posts" collection. Each firing walks all entries again and
        // adds a new post listener per entry to postListeners.
        topicListener = FirebaseFirestore.getInstance().collection("Posts").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }
                if (!queryDocumentSnapshots.isEmpty()) {
                    for (final DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                        final String uid = documentSnapshot.getString("UID");
                        final String pid = documentSnapshot.getString("PID");
                        // A post lives in the collection named by the poster's uid, under the
                        // document id given as PID in the index entry.
                        postListener = FirebaseFirestore.getInstance().collection(uid).document(pid).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                            @Override
                            public void onEvent(@Nullable DocumentSnapshot postSnapshot, @Nullable FirebaseFirestoreException e) {
                                if (e != null) {
                                    return;
                                }
                                // A deleted post still produces a snapshot, but with null fields.
                                // Its null Time keeps it out of the list at the timeStamp check
                                // below.
                                if (postSnapshot != null) {
                                    final SocialInfo info = new SocialInfo();
                                    info.Title = postSnapshot.getString("Title");
                                    info.isText = postSnapshot.getBoolean("Text");
                                    info.Info = postSnapshot.getString("Info");
                                    info.Votes = postSnapshot.getString("Votes");
                                    info.timeStamp = postSnapshot.getLong("Time");
                                    info.Name = postSnapshot.getString("Name");
                                    info.PID = pid;
                                    info.UID = uid;

                                    // The post counts as liked when it has a field keyed by the
                                    // current uid, which is the field the like button writes.
                                    info.isLiked = postSnapshot.getString(userID) != null;
                                    // One contacts read per post event decides whether this poster
                                    // may appear.
                                    contactReference.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            // The user's own posts are shown whether or not they
                                            // appear in contacts.
                                            if (dataSnapshot.hasChild(uid) || uid.equals(userID)) {
                                                // isExist removes expired posts and updates rows
                                                // that are already present, so only posts not yet
                                                // listed are appended.
                                                if (info.timeStamp != null && !isExist(info, documentSnapshot.getId())) {
                                                    data.add(info);
                                                }
                                                // This runs even when isExist updated an existing
                                                // row, so changed vote counts and like state are
                                                // redrawn.
                                                socialAdapter.notifyDataSetChanged();
                                            }
                                        }
                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });

                                }
                            }
                        });
                        postListeners.add(postListener);

                    }

                }
            }

        });

        return data;
    }


    /**
     * Returns true when the post must not be appended. Posts older than three days are deleted and
     * return true. Otherwise data is searched from the end by PID, and a match gets the new Votes
     * and isLiked copied onto it and returns true. No match returns false.
     */
    boolean isExist(SocialInfo info, String id) {
        time = System.currentTimeMillis();
        // 86400000 * 3 = 259,200,000 ms, which is three days and still fits in an int before it is
        // subtracted from the long time.
        time = time - (86400000 * 3);
        if (info.timeStamp < time) {
            // Removes the index entry, the post document, and, for image posts, the Storage file
            // <uid>/<pid>.jpg.
            FirebaseFirestore.getInstance().collection("Posts").document(id).delete();
            FirebaseFirestore.getInstance().collection(info.UID).document(info.PID).delete();
            if (!info.isText) {
                FirebaseStorage.getInstance().getReference().child(info.UID).child(info.PID + ".jpg").delete();
            }
            return true;
        }
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).PID.equals(info.PID)) {
                // Only vote count and like state are refreshed in place; other fields of an
                // already listed post keep their first values.
                if (!data.get(i).Votes.equals(info.Votes) || !data.get(i).isLiked.equals(info.isLiked)) {
                    data.get(i).Votes = info.Votes;
                    data.get(i).isLiked = info.isLiked;

                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the feed again when the fragment comes back after onStop removed its listeners
        if (topicListener == null) {
            onRefresh();
        }
    }

    @Override
    public void onStop() {
        // Removing the listeners stops callbacks from writing to the list while the fragment is
        // stopped.
        super.onStop();
        for (ListenerRegistration listener : postListeners) {
            listener.remove();
        }
        postListeners.clear();
        if (topicListener != null) {
            topicListener.remove();
            // Setting this to null is what makes onStart reload the feed.
            topicListener = null;
        }
        if (postListener != null) {
            postListener.remove();
            postListener = null;
        }
    }

    /**
     * One feed row as read from a post document. Votes is the count stored as text, isText picks
     * text or image display, and Info is the body text or the image location Picasso loads.
     */
    public class SocialInfo {
        String Title;
        String Info;
        String Votes;
        Boolean isText;
        Long timeStamp;
        String Name;
        String PID;
        String UID;
        Boolean isLiked;

        public SocialInfo() {
        }
    }

    /**
     * Displays the list it was given. Clicks open the poster's profile or the comments, or toggle
     * the like on the post document.
     */
    public class SocialAdapter extends RecyclerView.Adapter<SocialAdapter.mViewholder> {

        private LayoutInflater inflater;
        List<SocialFragment.SocialInfo> data;

        public SocialAdapter(Context context, List<SocialFragment.SocialInfo> data) {
            inflater = LayoutInflater.from(context);
            this.data = data;
        }

        @NonNull
        @Override
        public mViewholder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            View view = inflater.inflate(R.layout.sociallist, parent, false);
            mViewholder holder = new mViewholder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final mViewholder holder, final int position) {
            // Click handlers below look up data.get(position) using the position from bind time,
            // when the click happens.
            final SocialFragment.SocialInfo current = data.get(position);

            holder.socialTitle.setText(current.Title);
            holder.socialName.setText(current.Name);
            // The comment button is hidden on every row, whatever the post.
            holder.commentButton.setVisibility(View.GONE);
            if (current.isText) {
                holder.socialInfo.setText(current.Info);
                holder.socialInfo.setVisibility(View.VISIBLE);
                holder.socialImage.setVisibility(View.GONE);

            } else {
                holder.socialImage.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the text view's space in the layout for image
                // posts.
                holder.socialInfo.setVisibility(View.INVISIBLE);
                Picasso.with(getContext()).load(current.Info).placeholder(R.drawable.round_camera_alt_white).into(holder.socialImage);

            }
            holder.voteCount.setText(current.Votes);
            if (current.isLiked) {
                holder.likeButton.setTextColor(Color.RED);
            } else {
                holder.likeButton.setTextColor(Color.BLACK);
            }
            holder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialFragment.SocialInfo current = data.get(position);
                    Intent intent = new Intent(getContext(), ViewActivity.class);
                    intent.putExtra("ID", current.UID);
                    startActivity(intent);
                }
            });

            // Toggles the like both locally and in Firestore. Example: Votes "4" and not liked
            // writes Votes "5" plus a field uid=uid. Liked "4" writes "3" and deletes the uid
            // field. Votes must parse as an integer.
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialFragment.SocialInfo current = data.get(position);

                    if (!current.isLiked) {
                        int currentVcount = Integer.parseInt(current.Votes);
                        currentVcount++;
                        current.isLiked = true;
                        Map<String, Object> updates = new HashMap<>();
                        updates.put(userID, userID);
                        updates.put("Votes", String.valueOf(currentVcount));
                        FirebaseFirestore.getInstance().collection(current.UID).document(current.PID).update(updates);
                        // The local row is changed before the write completes, so the button
                        // colour and count update immediately.
                        notifyDataSetChanged();
                    } else {
                        int currentVcount = Integer.parseInt(current.Votes);
                        currentVcount--;
                        current.isLiked = false;
                        Map<String, Object> updates = new HashMap<>();
                        updates.put(userID, FieldValue.delete());
                        updates.put("Votes", String.valueOf(currentVcount));
                        FirebaseFirestore.getInstance().collection(current.UID).document(current.PID).update(updates);
                        notifyDataSetChanged();
                    }


                }
            });
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialFragment.SocialInfo current = data.get(position);
                    Intent intent = new Intent(getContext(), CommentActivity.class);
                    intent.putExtra("postID", current.PID);
                    intent.putExtra("posterID", current.UID);
                    startActivity(intent);

                }
            });
        }

        @Override
        public int getItemCount() {

            // Reports the size of the list passed to the constructor, which grows as the
            // fragment's listeners add posts.
            return data.size();
        }

        public class mViewholder extends RecyclerView.ViewHolder {
            TextView socialTitle;
            TextView socialName;
            TextView socialInfo;
            Button likeButton;
            ImageView socialImage;
            TextView voteCount;
            Button commentButton;
            Button messageButton;

            public mViewholder(@NonNull View itemView) {
                super(itemView);
                socialTitle = itemView.findViewById(R.id.socialTitle);
                socialInfo = itemView.findViewById(R.id.socialInfo);
                socialImage = itemView.findViewById(R.id.socialImage);
                voteCount = itemView.findViewById(R.id.likeCount);
                likeButton = itemView.findViewById(R.id.likeButton);
                messageButton = itemView.findViewById(R.id.messageButton);
                socialName = itemView.findViewById(R.id.socialName);
                commentButton = itemView.findViewById(R.id.commentButton);

            }
        }
    }
}
