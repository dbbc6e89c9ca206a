/*
 * Shows a full-screen dialog that lists a user's friends or followers, under a header with that
 * user's avatar and name. The arguments from newInstance carry the user's data path and a mode
 * string. onCreateView passes both to a child MatchListFragment and starts a background task that
 * fetches the profile for the header. An ad is loaded into the dialog, and cancelling it raises
 * the refresh flag and asks MainActivity to reload.
 */
package com.dravavia.dev.parions.juste.pronostics.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dravavia.dev.parions.juste.pronostics.MainActivity;
import com.dravavia.dev.parions.juste.pronostics.R;

import unnamed.AnalyticsManager;
import unnamed.PronoAuthManager;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UserInfo;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class UserFriendsDialogFragment extends DialogFragment {
    String userDataPath;
    private MatchListFragment friendsFragment;
    private String mode;

    /**
     * The mode string is later compared with "friends" and "followers" to choose the header title;
     * any other value leaves the title as it was laid out.
     */
    public static UserFriendsDialogFragment newInstance(String path, String modeFriendOrFollower) {
        UserFriendsDialogFragment f = new UserFriendsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userDataPath", path);
        bundle.putString("modeFriendOrFollower", modeFriendOrFollower);

        f.setArguments(bundle);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_voir_user_friends, container);

        ImageView userAvatar = view.findViewById(R.id.fragment_dialog_voir_friend_avatar);
        TextView titleUserPronos = view.findViewById(R.id.fragment_dialog_voir_friend_pronos_titre);

        AnalyticsManager.getInstance().logScreen("log", "DialogFragment", "FmtDialogVoirFriends");
        userDataPath = getArguments().getString("userDataPath");
        mode = getArguments().getString("modeFriendOrFollower");

        AnalyticsManager.getInstance().adManager.loadInto(getContext(), view.findViewById(R.id.activity_main_admobcontainer));
        AnalyticsManager.getInstance().adManager.refresh();

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        friendsFragment = new MatchListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", 13);
        args.putString("dataPath", userDataPath);
        args.putString("modeFriendOrFollower", mode);
        friendsFragment.setArguments(args);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The data path also serves as the child fragment's tag, so each user's list gets its own
        // tag.
        transaction.replace(R.id.fragment_voir_user_friends_container, friendsFragment, userDataPath);
        transaction.commit();

        // The header loads on its own task, separately from the list fragment committed just
        // above.
        LoadUserHeaderTask task = new LoadUserHeaderTask(userDataPath, userAvatar, titleUserPronos, mode);
        task.execute();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();

        if (d != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            AnalyticsManager.getInstance().refreshNeeded = true;
            ((MainActivity)getActivity()).onRefreshClicked();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCancel(dialog);
    }

    /**
     * friendsFragment is set only in onCreateView, so calling this before then throws a
     * NullPointerException.
     */
    public void refreshList() {
        friendsFragment.refresh();
    }

    /**
     * A non-static inner task: it keeps the views it fills and reaches the fragment's getContext
     * when it finishes.
     */
    protected class LoadUserHeaderTask extends AsyncTask<Void, Void, Void> {
        private final String dataPath;
        ImageView avatarView;
        TextView titleView;
        String mode;
        UserInfo userData;

        public LoadUserHeaderTask(String dataPath, ImageView avatar, TextView titre, String mode) {
            this.dataPath = dataPath;
            avatarView = avatar;
            titleView = titre;
            this.mode = mode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Defaults to true, so if the logged-in user cannot be read, the profile is fetched as
            // another user's.
            Boolean isAbonne = true;

            try {
                // False only when the requested path equals the logged-in user's own path. The
                // flag is passed to fetchProfil.
                isAbonne = !this.dataPath.equals(PronoAuthManager.getInstance().user.info.dataPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the profile's info is kept, for the UI-thread step to read.
            userData = AnalyticsManager.getInstance().pronosLoader.fetchProfil(dataPath, isAbonne).profil.info;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Glide loads the avatar with a CircleCrop transform. Any exception here, such as
                // userData or mode being null, is printed and leaves the header partly or wholly
                // unset.
                com.bumptech.glide.Glide.with(getContext()).load(userData.avatarUrl).apply(new RequestOptions().transform(new com.bumptech.glide.load.Transformation[]{new CircleCrop()})).into(avatarView);

                // "friends" and "followers" each give their own title built from the user's name.
                if (this.mode.equals("friends")) {
                    titleView.setText(String.format("Amis de %s", userData.name));
                } else if (this.mode.equals("followers")){
                    titleView.setText(String.format("Abonnés de %s", userData.name));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
}
