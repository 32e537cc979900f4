/*
 * Shows a live feed of the posts under the NewsFeeds database node in a reversed list. Each row is
 * bound to its post, to its author's profile under Users, and to like and comment counts.
 * onCreateView must run first, because it sets up the toolbar, the button that opens
 * CreatNewsFeeds, the layout manager and the database references that onStart uses. onStart marks
 * the current user online and builds a fresh FirebaseRecyclerAdapter whose populateViewHolder
 * attaches listeners to each row; onViewRecycled removes them before a holder is rebound.
 * NewsViewHolder keeps each row's references and listeners and fills its views, including a day
 * label made from the post's posted_at time.
 */
package com.hs.wecript.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.hs.wecript.Activities.Comments;
import com.hs.wecript.Activities.CreatNewsFeeds;
import com.hs.wecript.Activities.Profile;
import com.hs.wecript.Activities.SignUp;
import com.hs.wecript.Helper.ResizableImageView;
import com.hs.wecript.Model.News;
import com.hs.wecript.R;
import com.hs.wecript.Service.CallingService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class NewsFeeds extends Fragment {

    private RecyclerView mNewsList;

    /**
     * NewsFeedsDatabase points at the NewsFeeds node and is the adapter's data source; mRootRef is
     * the database root, used to build the Users and per-post paths.
     */
    private DatabaseReference NewsFeedsDatabase, mRootRef;
    private Query messageQuery;
    private FirebaseAuth mAuth;

    /**
     * Uid of the signed-in user, set in onCreateView; it marks presence, decides which rows show
     * the delete icon and keys this user's like.
     */
    String mCurrentUser;

    private View mView;
    private Toolbar mNewsToolbar;
    private ImageButton mfabButton;
    private LinearLayoutManager mLayoutManager;


    public NewsFeeds() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_news_feeds, container, false);

        mfabButton = (ImageButton) mView.findViewById(R.id.fabnews);

        mNewsToolbar=(Toolbar)mView.findViewById(R.id.news_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mNewsToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("News feeds");

        mfabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens CreatNewsFeeds on top of the host activity; this fragment does not wait
                // for a result.
                startActivity(new Intent(getContext(),CreatNewsFeeds.class));

            }
        });
        mNewsList=(RecyclerView)mView.findViewById(R.id.newslist);
        mLayoutManager = new LinearLayoutManager(getContext());
        // With the layout reversed, the adapter's last item, the last child of NewsFeeds in key
        // order, is drawn at the top, so push-keyed posts show newest first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        // Tells the RecyclerView that its own size does not change when items are added or
        // removed, so content changes do not trigger a relayout of the list itself.
        mNewsList.setHasFixedSize(true);
        mAuth=FirebaseAuth.getInstance();

        mNewsList.setLayoutManager(mLayoutManager);

        // A signed-in user is a precondition: getCurrentUser returns null when no one is signed
        // in.
        mCurrentUser= mAuth.getCurrentUser().getUid();
        // get curent user id and   initialize all database
        NewsFeedsDatabase = FirebaseDatabase.getInstance().getReference().child("NewsFeeds");
        // keepSynced keeps the local cache of this node up to date even while no listener is
        // attached.
        NewsFeedsDatabase.keepSynced(true);
        mRootRef = FirebaseDatabase.getInstance().getReference();
        // Syncing the root keeps the whole database cached locally, the Users profiles read for
        // each row included.
        mRootRef.keepSynced(true);

        return mView;
    }

    @Override
    public void onStart() {
        // Presence is stored as the string "true", not a boolean, each time the fragment starts.
        mRootRef.child("Users").child(mCurrentUser).child("online").setValue("true");

        super.onStart();

        // The adapter is rebuilt and reattached on every start and binds rows straight from the
        // NewsFeeds node. The replaced adapter is cleaned up first.
        FirebaseRecyclerAdapter<News,NewsViewHolder> firebaseRecyclerAdapter=new FirebaseRecyclerAdapter<News, NewsViewHolder>(News.class,R.layout.stream_list_view,NewsViewHolder.class,NewsFeedsDatabase) {
            // Called by the adapter on each bind, with model deserialized from the child at
            // position.
            @Override
            protected void populateViewHolder(final NewsViewHolder viewHolder, final News model, int position) {

                // The key is the push key of the post under NewsFeeds. It is both the path that is
                // listened to and the node removed on delete.
                final String post_id=getRef(position).getKey();

                // A recycled view holder stops listening to the post and author it showed before.
                onViewRecycled(viewHolder);

                if(post_id!=null){

              // The listener is on the post node itself, so its snapshot carries the Likes and
              // CommentsCounts children tested below, and any change to the post, a new like
              // included, reruns this whole binding.
              viewHolder.postRef=mRootRef.child("NewsFeeds").child(post_id);
              viewHolder.postListener=viewHolder.postRef.addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {


                        // Row fields are taken from model, the value captured when the row was
                        // bound; the post listener's snapshot is used only for the hasChild
                        // checks.
                        String postedbyUser = model.getPostedby_userid();

                        // The author's profile lives under Users keyed by postedby_userid. This
                        // listener stays attached, so name or photo edits refresh the row while it
                        // is bound. It replaces the one attached on the post's previous change.
                        if(viewHolder.authorListener!=null){
                            viewHolder.authorRef.removeEventListener(viewHolder.authorListener);
                        }
                        viewHolder.authorRef=mRootRef.child("Users").child(postedbyUser);
                        viewHolder.authorListener=viewHolder.authorRef.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // The display name prefers name, then phone; with neither child
                                // present the view keeps whatever text it showed before.
                                if(dataSnapshot.hasChild("name"))
                                {
                                    String name=dataSnapshot.child("name").getValue().toString();
                                    viewHolder.setName(name);
                                }
                                else if(dataSnapshot.hasChild("phone"))
                                {
                                    String name=dataSnapshot.child("phone").getValue().toString();
                                    viewHolder.setName(name);
                                }

                                final String autherImage=dataSnapshot.child("profile_image").getValue().toString();
                                // An image value equal to the text "null" leaves the avatar view
                                // unchanged.
                                if(!"null".equals(autherImage)) {
                                    viewHolder.setAutherImage(autherImage, getContext());
                                }
                                // The photo's click listener is set again on each author update;
                                // it opens Profile for the post's author, not for the current
                                // user.
                                CircleImageView image=(CircleImageView)viewHolder.view.findViewById(R.id.itemAuthorPhoto);

                                image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {


                                        // A CallingService start comes before opening Profile
                                        // here, as it does before opening Comments below.
                                        Intent service = new Intent(getContext(), CallingService.class);
                                        getContext().startService(service);


                                        Intent profileIntent = new Intent(getContext(), Profile.class);
                                        profileIntent.putExtra("from_user_id", model.getPostedby_userid());
                                        startActivity(profileIntent);
                                    }
                                });

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                               String postImage=model.getNewsfeed_image();
                        // Loads the post picture from the URL string in newsfeed_image via
                        // Picasso.
                        viewHolder.setPosImage(postImage,getContext());

                        String postDes = model.getPost_description();
                        viewHolder.setPostDescription(postDes);

                        double time=model.getPosted_at();
                        // posted_at is read as a double and cut to a long, which setTime formats
                        // as epoch milliseconds; a stored 1234.9 becomes 1234.
                        long lastTime=(long)time;

                        viewHolder.setTime(lastTime);

                        // Only the author of a post gets the delete icon.
                        if(postedbyUser.equals(mCurrentUser)){
                            ImageView delete=(ImageView)viewHolder.view.findViewById(R.id.delete);
                            delete.setVisibility(View.VISIBLE);
                            delete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Removing the post node makes the adapter drop the row.
                                    NewsFeedsDatabase.child(post_id).removeValue();
                                }
                            });
                        } else {
                            // A recycled row may still show the icon of a post of mine.
                            viewHolder.view.findViewById(R.id.delete).setVisibility(View.GONE);
                        }
                        // The count is read only when a Likes node exists; posts without likes
                        // show 0.
                        if(dataSnapshot.hasChild("Likes"))
                        {
                        // The path uses the stored newsfeed_id rather than post_id, so it reaches
                        // this post only while a post keeps its own push key as newsfeed_id. The
                        // count is read once per call, but each change to the post reruns it.
                        NewsFeedsDatabase.child(model.getNewsfeed_id()).child("Likes").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Each like is a child keyed by a user's uid, so the child count
                                // is the number of distinct users who liked the post.
                                long likes=dataSnapshot.getChildrenCount();

                                viewHolder.setLikes(String.valueOf(likes));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });}
                        else {
                            viewHolder.setLikes("0");
                        }
                        if(dataSnapshot.hasChild("CommentsCounts")) {
                            NewsFeedsDatabase.child(model.getNewsfeed_id()).child("CommentsCounts").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // Counts the children under CommentsCounts, each one added for
                                    // a comment on this post.
                                    long commentsCount = dataSnapshot.getChildrenCount();

                                    viewHolder.setCommentsCounts(String.valueOf(commentsCount));

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        } else {
                            viewHolder.setCommentsCounts("0");
                        }
                        ImageView likesView=(ImageView)viewHolder.view.findViewById(R.id.commentLikeimage);

                        likesView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Likes are keyed by uid and set to "Like", so repeated taps
                                // rewrite the same child and one user adds at most one to the
                                // count; nothing here removes a like.
                                NewsFeedsDatabase.child(model.getNewsfeed_id()).child("Likes").child(mCurrentUser).setValue("Like");

                            }
                        });

                        ImageView commentImage = (ImageView)viewHolder.view.findViewById(R.id.comments);

                        commentImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent service = new Intent(getContext(), CallingService.class);
                                getContext().startService(service);

                                Intent intent=new Intent(getContext(),Comments.class);
                                // Comments receives the post's newsfeed_id under the "postid"
                                // extra.
                                intent.putExtra("postid",model.getNewsfeed_id());

                                startActivity(intent);

                            }
                        });



                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });



                }
            }

            // Detaches both listeners and clears them. Calling it again, as populateViewHolder
            // does before each bind, then does nothing, and old snapshots can no longer write into
            // a reused row.
            @Override
            public void onViewRecycled(NewsViewHolder viewHolder) {
                if(viewHolder.postListener!=null){
                    viewHolder.postRef.removeEventListener(viewHolder.postListener);
                    viewHolder.postListener=null;
                }
                if(viewHolder.authorListener!=null){
                    viewHolder.authorRef.removeEventListener(viewHolder.authorListener);
                    viewHolder.authorListener=null;
                }
            }
        };
        // The previous adapter, present after the first start, stops listening to NewsFeeds before
        // it is replaced; on the first start after onCreateView, getAdapter is null.
        if(mNewsList.getAdapter()!=null){
            ((FirebaseRecyclerAdapter)mNewsList.getAdapter()).cleanup();
        }
        mNewsList.setAdapter(firebaseRecyclerAdapter);
    }



    /**
     * Opens SignUp and finishes the hosting activity so back navigation does not return to it.
     */
    private void sendToStart() {

        Intent startIntent = new Intent(getContext(), SignUp.class);
        startActivity(startIntent);
        getActivity().finish();

    }
    /**
     * Must stay public and static with a single View constructor, since the adapter is given the
     * class and creates holders itself.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {

        View view;
        // The post and author references and listeners of the row shown now.
        DatabaseReference postRef, authorRef;
        /**
         * Both listeners are null when the row is unbound or after onViewRecycled.
         */
        ValueEventListener postListener, authorListener;
        public NewsViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        public void setName(String name) {
            TextView usersNameView = (TextView) view.findViewById(R.id.itemAuthor);
            usersNameView.setText(name);
        }
        /**
         * Shows the avatar drawable while loading and loads it again into the view if the URL
         * fails.
         */
        public void setAutherImage(String picture, final Context context) {

            final CircleImageView image = (CircleImageView) view.findViewById(R.id.itemAuthorPhoto);

            Picasso.with(context).load(picture).placeholder(R.drawable.avatar).into(image, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onError() {
                    Picasso.with(context).load(R.drawable.avatar).into(image);
                }
            });

        }

        /**
         * Same pattern for the post picture, with img_loading as both placeholder and error image.
         */
        public void setPosImage(String taswer, final Context context) {

            final ResizableImageView Image = (ResizableImageView) view.findViewById(R.id.itemImg);

            Picasso.with(context).load(taswer).placeholder(R.drawable.img_loading).into(Image, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onError() {
                    Picasso.with(context).load(R.drawable.img_loading).into(Image);
                }
            });

        }
        public void setPostDescription(String description) {
            TextView postDes = (TextView) view.findViewById(R.id.itemPost);
            postDes.setText(description);
        }

        /**
         * Builds a day label in the device's default time zone: "Yesterday" for the previous
         * calendar day, a 12-hour clock time for today, or the date as yyyy-MM-dd otherwise.
         */
        public void setTime(long postedAt){
            TextView postTime=(TextView)view.findViewById(R.id.itemTimeAgo);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String formattedDate=formatter.format(postedAt);

            SimpleDateFormat todayformater = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String today=todayformater.format(postedAt);

            StringTokenizer tk = new StringTokenizer(formattedDate);
            // The formatted text is "date time" with one space, so the second token is HH:mm:ss.
            tk.nextToken(); // skip the date part
            String time = tk.nextToken(); // time part


            Calendar cal = Calendar.getInstance();
            // One day is subtracted from the current moment, and its date string is compared with
            // the post's date string.
            cal.add(Calendar.DATE, -1);

            String yesterday = todayformater.format(cal.getTime());

            Calendar calender = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String currentdate = df.format(calender.getTime());

            // The yesterday test comes first; a post dated today matches only the second branch,
            // and future dates fall to the last.
            if(today.equals(yesterday)){

                postTime.setText("Yesterday");
            }
            else if(today.equals(currentdate)){

                // The time token is reparsed and shown in 12-hour form, so 14:05:09 becomes "02:05
                // PM".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                SimpleDateFormat sdfs = new SimpleDateFormat("hh:mm a");
                Date dt;

                try {
                    dt = sdf.parse(time);

                    postTime.setText(sdfs.format(dt));

                } catch (ParseException e) {
                    // If parsing fails, the label keeps the text it had before.
                    e.printStackTrace();
                }
            }
            else {
                // Older posts show only their date, such as 2000-01-31 for one made on that day.
                postTime.setText(today);
            }
        }

        public void setLikes(String likes)
        {
            TextView likesCountView=(TextView)view.findViewById(R.id.commentLikesCount);
            // likes is already a decimal string: the child count, or "0" when the post has no
            // Likes node.
            likesCountView.setText(likes);
        }

        public  void setCommentsCounts(String commentsCounts){
            TextView commentsCountView=(TextView)view.findViewById(R.id.commentsCount);
            // Shows the comment count, or "0" when the post has no CommentsCounts node.
            commentsCountView.setText(commentsCounts);
        }
    }
}
