/*
 * Shows a player's profile in a full-screen dialog with no title bar: a title, bankroll, bet
 * tally, avatar, a child list of that player's predictions, follower and friend counts, and a
 * follow/unfollow button. The player comes in the arguments set by newInstance and is copied into
 * the user field in onCreateView. Each onStart sizes the window and calls refreshStats. Its
 * background task fetches the profile, fills the counts and the personal message, and then calls
 * checkFriendStatus, which sets isFollowing and the button icon. Each server request first sets
 * the success and error callbacks on the shared PronoAuthManager, so each new request replaces the
 * callbacks of the one before.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AnalyticsManager;
import unnamed.PronoAuthManager;
import unnamed.UserInfo;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;


public class UserPronosDialogFragment extends DialogFragment {
    private TextView followersCount;
    private TextView friendsCount;
    private TextView personalMessage;

    private MatchListFragment pronosListFragment;
    private FloatingActionButton followButton;
    private FloatingActionButton messageButton;
    /**
     * Only the checkFriendStatus callback sets this. Until that reply arrives it stays false, so a
     * click before then sends "add".
     */
    boolean isFollowing = false;

    /**
     * onCreateView reads and casts the "joueur" argument, so the dialog needs the argument that
     * this method sets.
     */
    public static UserPronosDialogFragment newInstance(UserInfo joueur) {
        UserPronosDialogFragment f = new UserPronosDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("joueur", joueur);
        f.setArguments(args);

        return f;
    }

    public void checkFriendStatus(){

        final HashMap<String/*command*/,String/*parameter*/> kvPost = new HashMap<>();
        kvPost.put("action", "check_friend");
        kvPost.put("check_friend[dataPath]", user.dataPath);

        // The response is read from the singleton's shared jsonBuffer, not passed in, so this
        // callback relies on no other request having overwritten it.
        PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
            @Override
            public void run() {
                final JSONArray responseJson=PronoAuthManager.getInstance().jsonBuffer;
                try {
                    responseJson.getJSONObject(0).optString("exist");
                    // Only "1" means following and shows the delete icon. Any other value,
                    // including a missing key that optString turns into "", shows the add icon.
                    if (responseJson.getJSONObject(0).optString("exist").equals("1")) {
                        isFollowing = true;
                        followButton.setImageResource(R.drawable.ic_delete_forever_black_24dp);
                    } else {
                        isFollowing = false;
                        followButton.setImageResource(R.drawable.ic_person_add);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
            @Override
            public void run() {
                AnalyticsManager.getInstance().showMessage(PronoAuthManager.getInstance().consumeMessage());
            }
        });

        // If authentication is needed, nothing is posted, and isFollowing and the icon keep their
        // current state.
        if (!PronoAuthManager.getInstance().isAuthNeeded()) {
            PronoAuthManager.getInstance().postData(kvPost);
        }

    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_voir_user_pronos,container);
        final ImageView imgVAvatar=view.findViewById(R.id.fragment_dialog_voir_user_avatar);
        TextView tVTitreFragment = view.findViewById(R.id.fragment_dialog_voir_user_pronos_titre);
        TextView tVVbank = view.findViewById(R.id.fragment_dialog_voir_user_vbank);
        TextView tVNbParis = view.findViewById(R.id.fragment_dialog_voir_user_nb_paris);
        followButton=view.findViewById(R.id.fragment_voir_user_pronos_follow);
        messageButton=view.findViewById(R.id.fragment_voir_user_pronos_message);
        followersCount = view.findViewById(R.id.fragment_voir_user_pronos_nb_suivi);
        friendsCount = view.findViewById(R.id.fragment_voir_user_pronos_nb_friends);
        personalMessage=view.findViewById(R.id.fragment_voir_user_msg_personnalise);

        try {
            AnalyticsManager.getInstance().logScreen("log", "DialogFragment", "FmtDialogVoirUserPronos");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // user must be set here, before any of the code below reads it.
        user=(UserInfo) getArguments().getSerializable("joueur");

        AnalyticsManager.getInstance().adManager.loadInto(getContext(),
                view.findViewById(R.id.fragment_dialog_voir_user_pronos_admobcontainer));
        AnalyticsManager.getInstance().adManager.refresh();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if(user.pseudo !=null)
            tVTitreFragment.setText(String.format(getString(R.string.msg_page_de), user.pseudo));

        if(user.bankroll !=null)
            tVVbank.setText(Html.fromHtml(String.format("<b>vBank :</b> %.2f", user.bankroll)));


        this.user.toString();

        String templateMessage="";
        String maybeCurrentMonth="";
        String maybeS="";
        String maybeEs="";

        // Only section 11 adds the "(ce mois)" note to the tally.
        if (AnalyticsManager.getInstance().currentSection == 11)
            maybeCurrentMonth = "<i>(ce mois)</i>";

        // Adds a plural suffix only above one: 1 win gives "réussi", 2 gives "réussis".
        if (this.user.winsCount>1)
            maybeS="s";

        if (this.user.pronosCount>1)
            maybeEs="s";

        // The pending template takes a sixth argument. For example, 3 wins out of 5 bets with 2
        // pending uses msg_nb_paris_en_attente with pendingCount 2.
        if (this.user.pendingCount>0) {
            templateMessage = getString(R.string.msg_nb_paris_en_attente);
            templateMessage = String.format(templateMessage, user.winsCount, "réussi" + maybeS, user.pronosCount, "parié" + maybeEs, maybeCurrentMonth, user.pendingCount);
        }else{
            templateMessage = getString(R.string.msg_nb_paris);
            templateMessage = String.format(templateMessage, user.winsCount, "réussi" + maybeS, user.pronosCount, "parié" + maybeEs, maybeCurrentMonth);
        }

        tVNbParis.setText(Html.fromHtml(templateMessage));

        pronosListFragment = new MatchListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", 105);
        args.putString("dataPath", user.dataPath);
        pronosListFragment.setArguments(args);
        // The child fragment manager ties the prediction list to this dialog's lifecycle, and the
        // tag is the player's dataPath.
        FragmentTransaction transaction=getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_voir_user_pronos_container, pronosListFragment,user.dataPath);
        transaction.commit();

        Glide.with(getContext())
        .load(user.avatarUrl).apply(new RequestOptions()
                .transform(new Transformation[]{new CircleCrop()})).into(imgVAvatar);

        // Both views are shown now but stay empty until LoadStatsTask sets their text and click
        // listeners.
        followersCount.setVisibility(View.VISIBLE);
        friendsCount.setVisibility(View.VISIBLE);

        // A user cannot follow themselves, so the button is hidden on their own profile.
        if(!user.isSelf()) {
            followButton.setVisibility(View.VISIBLE);
        }else{
            followButton.setVisibility(View.GONE);
        }
        // Keeps the button drawn above any sibling views it overlaps.
        followButton.bringToFront();

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state at click time decides the mode: "add" when not following, "del"
                // otherwise.
                boolean iAmFollowing=isFollowing;

                final HashMap<String/*command*/,String/*parameter*/> kvPost = new HashMap<>();
                kvPost.put("action", "user_friend");
                kvPost.put("user_friend[dataPath]", user.dataPath);

                kvPost.put("user_friend[mode]", !iAmFollowing?"add":"del");

                PronoAuthManager.getInstance().setSuccessCallback(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.getInstance().showMessage(PronoAuthManager.getInstance().consumeMessage());
                        try {
                            // Subscribes to the player's publication topic after an add and
                            // unsubscribes after a delete. The topic name is a fixed prefix
                            // followed by dataPath.
                            if (!isFollowing)
                                FirebaseMessaging.getInstance().subscribeToTopic("user-prono-publication-" + user.dataPath);
                            else
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("user-prono-publication-" + user.dataPath);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // Reloads the counts. Through checkFriendStatus this also registers new
                        // callbacks and updates isFollowing and the icon.
                        refreshStats();
                        AnalyticsManager.getInstance().mainActivity.dismissUserDialog("friends");
                    }
                });
                PronoAuthManager.getInstance().setErrorCallback(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.getInstance().showMessage(PronoAuthManager.getInstance().consumeMessage());
                    }
                });

                // Without a login, only the message that a connection is required is shown.
                if (!PronoAuthManager.getInstance().isAuthNeeded()) {
                    PronoAuthManager.getInstance().postData(kvPost);
                }else{
                    AnalyticsManager.getInstance().showMessage(getString(R.string.msg_connection_obligatoire_pour_ajout_utilisateur));
                }

            }
        });


        messageButton.setVisibility(View.GONE);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Runs on every start, so the window is stretched to full screen and the stats are
            // fetched again each time the dialog becomes visible.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            refreshStats();
        }
    }

    UserInfo user;

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            // Cancelling, by back press or an outside touch, marks a refresh as needed and asks
            // the host to refresh. If the host is not a MainActivity, the cast exception is caught
            // and printed.
            AnalyticsManager.getInstance().refreshNeeded=true;
            ((MainActivity)getActivity()).onRefreshClicked();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCancel(dialog);
    }

    /**
     * Each call starts a new task, so repeated calls can run at the same time, and their results
     * are applied in whatever order they finish.
     */
    public void refreshStats(){
        new LoadStatsTask().execute();
    }
    protected class LoadStatsTask extends AsyncTask<Void/*execute*/, Void/*progress*/, Void/*result*/> {
        /**
         * Passes the fetched profile from the background thread to onPostExecute.
         */
        UserInfo loadedUser;
        @Override
        protected void onPostExecute(Void result) {
            try {

                user.toString();

                int followers = loadedUser.followersCount;
                int friends = loadedUser.followingCount;
                String message=loadedUser.description;

                // Zero and one take the singular word: 0 and 1 are singular, 2 is plural.
                followersCount.setText(String.format("%d %s", followers,(followers <= 1 ? getString(R.string.msg_abonne_singulier): getString(R.string.msg_abonne_pluriel))));
                // A null or empty description hides the message view, and any other text is shown
                // as HTML.
                if(message!=null && !message.equals("")) {
                    personalMessage.setVisibility(View.VISIBLE);
                    personalMessage.setText(Html.fromHtml(message));
                }else{
                    personalMessage.setVisibility(View.GONE);
                }
                // Tapping the count opens the followers list for the same dataPath.
                followersCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsManager.getInstance().mainActivity.showUserDialog(user.dataPath,"followers");
                    }
                });

                friendsCount.setText(String.format("%d %s", friends,(friends <= 1 ? getString(R.string.msg_ami_singulier): getString(R.string.msg_amis_pluriel))));
                friendsCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsManager.getInstance().mainActivity.showUserDialog(user.dataPath,"friends");
                    }
                });

                // Starts the follow-status request only after the profile has loaded, so the icon
                // updates in a second round trip.
                checkFriendStatus();



            }catch(Exception e){
                // Any exception, for example a null loadedUser, is only printed. The views keep
                // their previous state and checkFriendStatus is skipped.
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... avoid) {
            // The second argument is true for other players and false for the user's own profile.
            loadedUser=AnalyticsManager.getInstance().pronosLoader.fetchProfil(user.dataPath,!user.isSelf()).profil.info;
            return null;
        }
    }
}
