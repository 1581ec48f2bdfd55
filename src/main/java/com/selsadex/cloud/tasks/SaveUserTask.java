/*
 * Writes the edited profile fields of the logged-in user to the cloud and reports OK or FAILURE to
 * a listener. doInBackground changes the current user object and optionally attaches a new
 * picture. It saves the user's details object with an access list, then links it to the user and
 * saves the user. onPostExecute hands the signal to the listener.
 */
package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.cloud.objects.UserDetails;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

/**
 * An asynchronous task that saves the user's updated profile onto the cloud.
 */
public class SaveUserTask extends AsyncTask<Void, Void, CloudSignals> {

    String _lastName, _firstName, _shortDescription, _description;
    int _gen;
    CloudEventListeners.OnActionCompleteListener _lis;
    byte[] _pic;

    private AiUser currentUser;

    public SaveUserTask(String lastName,
                        String firstName,
                        int gender,
                        String shortDescription,
                        String description,
                        byte[] profilePic,
                        CloudEventListeners.OnActionCompleteListener lis) {
        _lastName = lastName;
        _firstName = firstName;
        _shortDescription = shortDescription;
        _description = description;
        _gen = gender;
        _lis = lis;
        _pic = profilePic;
    }

    /** Checks if the name is unique in the database. Returns true if no clashes, and false otherwise. */
    private boolean checkNameAvailability(String username) throws AVException {
        AVQuery<AiUser> query = new AVQuery<>("_User");
        query.whereEqualTo("username", username);
        int count = query.count();
        return count == 0;
    }

    @Override
    protected CloudSignals doInBackground(Void... voids) {
        // A logged-in user is required. The fields are set on the local object before the try, so
        // they stay changed even when a save below fails.
        currentUser = AVUser.getCurrentUser(AiUser.class);
        currentUser.setLastName(_lastName);
        currentUser.setFirstName(_firstName);
        // The names are joined with no separator: last name "Li" and first name "Wei" give
        // "LiWei".
        currentUser.setFullName(_lastName + _firstName);
        currentUser.setShortDescription(_shortDescription);
        currentUser.setGender(_gen);

        try {
            if (_pic != null) {
                AiLog.d(this, "Uploading profile picture...");
                // The file is named from the user's email plus "_profile_pic" and is put on the
                // user under "profilePic".
                AVFile f = new AVFile(currentUser.getEmail() + "_profile_pic", _pic);
                currentUser.put("profilePic", f);
            }

            AiLog.d(this, "Try to save user on cloud...");
            // A user without a details object gets a new one, and the description is stored there
            // rather than on the user.
            UserDetails ud = currentUser.getDetails();
            if (ud == null) {
                ud = new UserDetails();
            }
            // Everyone may read the details, and only the current user may write them.
            final AVACL acl = new AVACL();
            acl.setPublicReadAccess(true);
            acl.setWriteAccess(currentUser, true);
            ud.setACL(acl);
            ud.setDescription(_description);
            // The details are saved before the user so the user then points to a stored object. A
            // failure in either save returns FAILURE.
            ud.save();
            currentUser.setDetails(ud);
            currentUser.save();
        } catch (AVException ex) {
            // There is likely an insufficient network connection, or unable to upload profile
            // pic (if applicable). Either way, notify the client.
            AiLog.d(this, "Unable to save user: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return CloudSignals.FAILURE;
        }

        // The user was successfully saved on the cloud.
        return CloudSignals.OK;
    }

    @Override
    protected void onPostExecute(CloudSignals cloudSignals) {
        super.onPostExecute(cloudSignals);
        _lis.onComplete(cloudSignals);
    }
}
