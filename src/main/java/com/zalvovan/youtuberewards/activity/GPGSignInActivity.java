/*
 * Runs a Google Play Games sign-in in a short-lived activity and reports either the player id or a
 * Response to a caller's ResultReceiver. The caller uses the static signIn, which stores the
 * receiver in a static field and starts the activity. onCreate builds the sign-in client and
 * launches Google's sign-in intent, sometimes after a sign-out. onActivityResult then reads the
 * account, asks the Games players client for the current player, and ends in one of the two send
 * methods. Both of those go through activityFinish, which clears the shared receiver and closes
 * the activity.
 */
package com.zalvovan.youtuberewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.youtuberewards.R;
import com.zalvovan.youtuberewards.YoutubeRewardsResult;

public final class GPGSignInActivity extends Activity {
    public static final Companion Companion = new Companion();

    public static final String KEY_GPG_PLAYER_ID = "gpg_player_id";

    private static final String KEY_IS_CONNECTED_TO_GOOGLE_PLUS = "is_connected_to_google_plus";

    private static final String KEY_GOOGLE_CLIENT_ID_VALUE = "google_client_id";

    /**
     * Static so that signIn can hand it over before the activity instance exists. A second signIn
     * before finishing replaces it, and activityFinish sets it to null.
     */
    private static ResultReceiver mResultReceiver;

    public static final String KEY_RESPONSE = "response";

    /**
     * Success and failure result codes for receiver.send. The send methods use the literals 0 and
     * -1 and the key strings directly, so editing these constants alone does not change what is
     * sent.
     */
    public static final int REQUEST_CODE_SUCCESS = 0;

    public static final int REQUEST_CODE_FAIL = -1;

    /**
     * Request code used when the caller says it is already connected; the account stays signed in
     * afterwards.
     */
    private static final int REQUEST_CODE_KEEP = 100;

    /**
     * Request code used after a forced sign-out; onActivityResult turns it into mNeedToSignOut, so
     * the account is signed out again when the activity finishes.
     */
    private static final int REQUEST_CODE_WITH_SIGN_OUT = 101;

    private GoogleSignInClient mSignInClient;

    private boolean mNeedToSignOut;


    /**
     * Bundles the player id under gpg_player_id with result code 0. If no receiver is set, nothing
     * is sent, but the activity still finishes.
     */
    private final void sendSuccessWithFinish( String  player_id) {
        ResultReceiver receiver = mResultReceiver;
        if(receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("gpg_player_id",  player_id);
            receiver.send(0,  bundle);
        }
        activityFinish();
    }

    /**
     * Sends the Response as a Serializable under response with result code -1, then finishes the
     * same way as the success path.
     */
    private final void sendErrorWithFinish( YoutubeRewardsResult.Response response) {
        ResultReceiver receiver = mResultReceiver;
        if(receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("response",  response);
            receiver.send(-1,  bundle);
        }
        activityFinish();
    }

    /**
     * mSignInClient is only read when mNeedToSignOut is set, which happens after onCreate has
     * built the client. overridePendingTransition(0, 0) drops the exit animation.
     */
    private final void activityFinish() {
        if(this.mNeedToSignOut) {
            GoogleSignInClient client = this.mSignInClient;
            client.signOut();
        }

        mResultReceiver = null;
        this.finish();
        this.overridePendingTransition(0,  0);
    }

    @Override
    protected void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode,  resultCode,  data);
        // Any request code other than 101, including 100, leaves the account signed in.
        this.mNeedToSignOut = requestCode == 101;
        if(data != null) {
            try {
                // getResult throws ApiException when sign-in failed; the catch below checks its
                // message.
                GoogleSignInAccount account = (GoogleSignInAccount)GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                if(account != null) {
                    PlayersClient client = Games.getPlayersClient(this,  account);
                    // The player lookup is asynchronous, so the activity stays open until this
                    // listener calls a send method.
                    Task<Player> task = client.getCurrentPlayer().addOnCompleteListener(((OnCompleteListener<Player>)(( Task<Player> it) -> {
                        Player player;
                        try {
                            player = it.getResult(ApiException.class);
                        }
                        catch(ApiException e) {
                            // Writes the exception text onto the shared constant before sending
                            // it.
                            YoutubeRewardsResult.Response response = YoutubeRewardsResult.Response.GOOGLE_API_EXCEPTION;
                            response.setErrorMessage("Google api exception has occurred : " + e.getMessage());
                            this.sendErrorWithFinish(response);
                            return;
                        }
                        // The flag ends true only when the player is non-null with a non-empty id.
                        // The first check sets it true for a missing id and the second inverts it.
                        // For an id "abc" it becomes false, then true, so the success path runs. A
                        // null player leaves it false and EMPTY_GPG_PLAYER is sent.
                        boolean fail = false;
                        if(player != null) {
                            CharSequence cs = player.getPlayerId();
                            if(cs != null && cs.length() != 0) {
                                fail = false;
                            }
                            else {
                                fail = true;
                            }

                            if(fail) {
                                fail = false;
                            }
                            else {
                                fail = true;
                            }
                        }

                        if(fail) {
                            this.sendSuccessWithFinish(player.getPlayerId());
                        }
                        else {
                            this.sendErrorWithFinish(YoutubeRewardsResult.Response.EMPTY_GPG_PLAYER);
                        }
                    })));
                    // addOnCompleteListener returns the task, so this returns and leaves the
                    // outcome to the listener. A null account falls through to
                    // EMPTY_SIGN_IN_ACCOUNT.
                    if(task != null) {
                        return;
                    }
                }

                this.sendErrorWithFinish(YoutubeRewardsResult.Response.EMPTY_SIGN_IN_ACCOUNT);
            }
            catch(Exception e) {
                String message = e.getMessage();
                if(message == null) {
                    message = "";
                }

                // status 12501 is reported when the user cancels the sign-in
                if(message.contains("12501")) {
                    this.sendErrorWithFinish(YoutubeRewardsResult.Response.USER_CANCELED);
                }
                else {
                    YoutubeRewardsResult.Response response = YoutubeRewardsResult.Response.GOOGLE_API_EXCEPTION;
                    response.setErrorMessage("Google api exception has occurred : " + message);
                    this.sendErrorWithFinish(response);
                }
            }

            // Every path with non-null data has already sent a result or registered the listener,
            // so EMPTY_INTENT is only for null data.
            return;
        }

        this.sendErrorWithFinish(YoutubeRewardsResult.Response.EMPTY_INTENT);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_gpgsignin);
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // Without extras no sign-in starts; the caller hears EMPTY_INTENT.
        if(extras == null) {
            this.sendErrorWithFinish(YoutubeRewardsResult.Response.EMPTY_INTENT);
        }
        else {
            // A missing client id becomes an empty string, which is still passed to
            // requestIdToken.
            String googleClientId = extras.getString("google_client_id",  "");
            boolean isConnectedToGooglePlus = extras.getBoolean("is_connected_to_google_plus",  false);
            // Starts from the games sign-in defaults and also requests the account id and an ID
            // token for the given client id.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestId().requestIdToken(googleClientId).build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this,  options);
            this.mSignInClient = signInClient;
            if(isConnectedToGooglePlus) {
                GoogleSignInClient client = this.mSignInClient;
                this.startActivityForResult(client.getSignInIntent(),  100);
            }
            else {
                // sign out first, then start a fresh sign-in
                GoogleSignInClient signOutClient = this.mSignInClient;
                // The sign-in starts once the sign-out task completes, whether or not it
                // succeeded. It uses code 101 so that the account is signed out again at finish.
                signOutClient.signOut().addOnCompleteListener(((OnCompleteListener<Void>)(( Task<Void> it) -> {
                    GoogleSignInClient client = this.mSignInClient;
                    this.startActivityForResult(client.getSignInIntent(),  101);
                })));
            }
        }
    }

    /**
     * Must be called instead of starting the activity directly. Otherwise no receiver is stored
     * and results are dropped.
     */
    public static void signIn( Activity activity,  String  googleClientId,  boolean is_connected_to_google_plus,  ResultReceiver listener) {
        GPGSignInActivity.mResultReceiver = listener;
        Intent intent = new Intent(activity,  GPGSignInActivity.class);
        intent.putExtra("google_client_id",  googleClientId);
        intent.putExtra("is_connected_to_google_plus",  is_connected_to_google_plus);
        intent.addFlags(0x10000);
        activity.startActivity(intent);
    }

    /**
     * Has no members; the public Companion field only holds one instance of it.
     */
    public static final class Companion {
        private Companion() {
            super();
        }
    }

}
