package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;

import java.util.HashMap;

/**
 * An asynchronous sign-up task that registers a user and logs in irrespective of whether the user
 * would like to log in.
 */
public final class SignUpTask extends AsyncTask<Void, Void, CloudSignals> {
    /**
     * _email serves as both the username and the email.
     */
    String _ln, _fn, _email, _pw;
    int _gen;
    CloudEventListeners.OnActionCompleteListener _lis;
    byte[] _pic;
    String invitationCode;

    /**
     * Creates a sign-up task to register a user on the cloud and automatically log in.
     *
     * @param lastName The family name of the user.
     * @param firstName The given names of the user.
     * @param email The email used to uniquely identify the user on the server.
     * @param password The password of the user.
     * @param gender The gender of the user.
     * @param profilePic The profile picture data, or {@code null} for none.
     * @param invitationCode The invitation code checked before signing up.
     * @param lis The listener for the callback when the task is complete.
     */
    public SignUpTask(String lastName,
                      String firstName,
                      String email,
                      String password,
                      int gender,
                      byte[] profilePic,
                      String invitationCode,
                      CloudEventListeners.OnActionCompleteListener lis) {
        _ln = lastName;
        _fn = firstName;
        _email = email;
        _pw = password;
        _gen = gender;
        _lis = lis;
        _pic = profilePic;
        this.invitationCode = invitationCode;
    }

    /**
     * Checks if the name is unique in the database. Returns true if no clashes, and false otherwise.
     * @throws com.avos.avoscloud.AVException Cannot connect to server, likely due to bad network connection.
     */
    private boolean checkNameAvailability(String username) throws AVException {
        AVQuery<AiUser> query = new AVQuery<>("_User");
        query.whereEqualTo("username", username);
        int count = query.count();
        return count == 0;
    }

    @Override
    protected CloudSignals doInBackground(Void... params) {
        boolean nameAvail;
        try {
            // The email is the username, so its availability is checked first.
            nameAvail = checkNameAvailability(_email);
        } catch (AVException e) {
            // The availability could not be checked.
            return CloudSignals.FAILURE;
        }

        // The steps run in this order: check the invitation code, create the account, invalidate
        // the code. A failure in either of the first two returns before any account exists.
        if (nameAvail) {
            try {
                HashMap<String, Object> checkCodeParams = new HashMap<String, Object>();
                checkCodeParams.put("email", _email);
                checkCodeParams.put("code", this.invitationCode);
                // The cloud function signals a bad code by throwing. Any AVException here but a
                // failed connection (100) or a timeout (124) is reported as INVALID_INVITATION_CODE.
                AVCloud.callFunction("checkInvitationCode", checkCodeParams);
            } catch (com.avos.avoscloud.AVException ex) {
                if (ex.getCode() == 100 || ex.getCode() == 124) return CloudSignals.FAILURE;
                // The invitation code is not valid.
                AiLog.d(this, "Invalid invitation code: " + ex.getLocalizedMessage());

                return CloudSignals.INVALID_INVITATION_CODE;
            }

            AiLog.d(this, "Username available.");

            // If the username is valid, create an Aihua user.
            AiUser user = new AiUser();
            user.setLastName(_ln);
            user.setFirstName(_fn);
            user.setFullName(_ln + _fn);
            user.setUsername(_email);
            user.setPassword(_pw);
            user.setEmail(_email);
            user.setGender(_gen);

            try {
                if (_pic != null) {
                    AiLog.d(this, "Uploading profile picture...");
                    // The file is named the same way as in the profile update: the email plus
                    // "_profile_pic".
                    AVFile f = new AVFile(_email + "_profile_pic", _pic);
                    user.put("profilePic", f);
                }

                AiLog.d(this, "Try signing up user on cloud...");
                // Registers the account. Any picture is uploaded along with it.
                user.signUp();
            } catch (AVException ex) {
                // There is likely an insufficient network connection, or unable to upload profile
                // pic (if applicable). Either way, notify the client.
                AiLog.d(this, "Unable to sign up: " + ex.getLocalizedMessage());
                ex.printStackTrace();

                return CloudSignals.FAILURE;
            }

            // Mark the invitation code as used.
            try {
                // Runs only after sign-up has succeeded. A failure here is only logged and the
                // result stays OK, so the code may remain usable.
                HashMap<String, Object> checkCodeParams = new HashMap<String, Object>();
                checkCodeParams.put("email", _email);
                checkCodeParams.put("code", this.invitationCode);
                AVCloud.callFunction("invalidateInvitationCode", checkCodeParams);
            } catch (com.avos.avoscloud.AVException ex) {
                // There was an error when saving the invitation code.
                AiLog.d(this, "Error when saving InvitationCode object: " + ex.getLocalizedMessage());
            }

            // The user was successfully registered on the cloud.
            return CloudSignals.OK;
        } else {
            AiLog.d("SignUpTask", "Username unavailable.");
            // A taken username is reported before the invitation code is checked.
            return CloudSignals.NAME_CLASH;
        }
    }

    @Override
    protected void onPostExecute(CloudSignals cloudSignals) {
        super.onPostExecute(cloudSignals);
        _lis.onComplete(cloudSignals);
    }
}
