/*
 * Shows and posts comments for one post stored in Firestore at collection <posterID>, document
 * <postID>, subcollection Comments, both ids taken from the intent extras. getData builds a fresh
 * list and attaches a snapshot listener that appends each comment not yet listed, and the adapter
 * shows that same list. The commenter's name is read once from the Realtime Database Users node
 * and sent with each comment. onStop detaches the listener and onStart attaches it again with a
 * new list, so no events reach the list while the screen is stopped.
 */
package com.selvinia.karthik.iris;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentActivity extends AppCompatActivity {
    /**
     * Read from the intent extras; when either key is missing getData attaches no listener and the
     * list stays empty.
     */
    String postID,posterID;
    RecyclerView recyclerViewComment;
    LinearLayoutManager linearLayoutManager;
    List<CommentInfo> data;
    CommentAdapter commentAdapter;
    StorageReference storageReference;
    EditText editTextComment;
    Button commentButton;
    String currentUser;
    String name;
    /**
     * Non-null while the snapshot listener is attached; onStart uses null to know it must attach
     * again.
     */
    ListenerRegistration topicListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        postID=getIntent().getExtras().getString("postID");
        posterID=getIntent().getExtras().getString("posterID");
        recyclerViewComment=findViewById(R.id.commentRecyclerView);
        commentButton=findViewById(R.id.commentButton);
        storageReference= FirebaseStorage.getInstance().getReference();
        editTextComment=findViewById(R.id.commentText);
        currentUser= FirebaseAuth.getInstance().getCurrentUser().getUid();
        linearLayoutManager=new LinearLayoutManager(this);
        // The list returned by getData is the same object the listener fills, so adapter and
        // activity share it.
        commentAdapter=new CommentAdapter(this,getData());
        recyclerViewComment.setAdapter(commentAdapter);
        recyclerViewComment.setLayoutManager(linearLayoutManager);
        // Name is loaded asynchronously; a comment sent before this returns is refused.
        FirebaseDatabase.getInstance().getReference().child("Users").child(currentUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                name=dataSnapshot.child("Username").getValue(String.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        commentButton.setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View view) {
                String comment=editTextComment.getText().toString().trim();
                if(name==null){
                    Toast.makeText(getApplicationContext(),"NAME NOT LOADED YET, TRY AGAIN",Toast.LENGTH_LONG).show();
                    return;
                }
                // The document holds two string fields, Name and Comment, which the snapshot
                // listener reads back.
                Map<String,String> map=new HashMap<>();
                map.put("Name",name);
                map.put("Comment",comment);
                FirebaseFirestore.getInstance().collection(posterID).document(postID).collection("Comments").document().set(map);
                commentAdapter.notifyDataSetChanged();
                editTextComment.setText("");
            }
        });


    }

    public List<CommentInfo> getData()
    {
        // A new list on each call; onStart hands it to the adapter, so rows gathered by an
        // earlier, detached listener are dropped.
        data=new ArrayList<>();

        if(postID!=null && posterID!=null)
        {

            topicListener=FirebaseFirestore.getInstance().collection(posterID).document(postID).collection("Comments").addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                    // the snapshot is null when the query failed
                    if (queryDocumentSnapshots == null) {
                        return;
                    }
                    // Every event carries the whole collection, so isExist keeps comments already
                    // listed, matched by document id, from being added twice.
                    for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                        CommentInfo commentInfo=new CommentInfo();
                        commentInfo.userName=doc.getString("Name");
                        commentInfo.commentInfo=doc.getString("Comment");
                        commentInfo.id=doc.getId();
                        // The object is built before the check and simply discarded when the
                        // comment is already listed.
                        if(!isExist(commentInfo)){
                            data.add(commentInfo);
                        }

                    }
                    // Redraws the whole list once per snapshot event.
                    commentAdapter.notifyDataSetChanged();
                }
            });

        }
        return data;

    }

    /**
     * True when the comment's document is already listed.
     */
    boolean isExist(CommentInfo commentInfo)
    {
        boolean exist=false;
        // Scans from the newest entry back; a match needs both the same document id and the same
        // text, so a document "a1" with text "hi" already listed makes this return true.
        for(int i=data.size()-1;i>=0;i--)
        {
            if(data.get(i).id.equals(commentInfo.id))
            {
                if(data.get(i).commentInfo.equals(commentInfo.commentInfo))
                {
                    exist=true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * One row: commenter name, comment text, and the Firestore document id used to skip repeats.
     */
    public class CommentInfo
    {
        String userName;
        String commentInfo;
        String id;

    }

    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.mViewholder> {

        private LayoutInflater inflater;
        /**
         * Same list object the activity fills; onStart replaces it whenever the listener is
         * attached again.
         */
        List<CommentInfo> data;

        public CommentAdapter(Context context, List<CommentInfo> data) {
            inflater = LayoutInflater.from(context);
            this.data = data;

        }

        @NonNull
        @Override
        public mViewholder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            // attachToRoot is false because the RecyclerView adds the row to itself.
            View view = inflater.inflate(R.layout.commentlist, viewGroup, false);
            mViewholder mViewholder = new mViewholder(view);
            return mViewholder;


        }

        @Override
        public void onBindViewHolder(@NonNull CommentAdapter.mViewholder mViewholder, int i) {


            CommentInfo info = data.get(i);
            mViewholder.commentName.setText(info.userName);
            mViewholder.commentInfo.setText(info.commentInfo);



        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public class mViewholder extends RecyclerView.ViewHolder {

            TextView commentName,commentInfo;

            public mViewholder(View itemView) {
                super(itemView);

                commentName=itemView.findViewById(R.id.textUsername);
                commentInfo=itemView.findViewById(R.id.textComment);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the listener again when the activity comes back after onStop removed it
        if (topicListener == null) {
            // getData creates a new list and a new listener, and the adapter must receive that
            // list because its old reference is no longer filled.
            commentAdapter.data = getData();
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed when the activity stops and registered again in onStart.
        if (topicListener != null) {
            topicListener.remove();
            topicListener = null;
        }
    }
}
