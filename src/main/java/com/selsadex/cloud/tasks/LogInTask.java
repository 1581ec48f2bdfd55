package com.selsadex.cloud.tasks;

import android.os.AsyncTask;

import com.selsadex.cloud.CloudEventListeners;
import com.selsadex.cloud.CloudSignals;
import com.selsadex.cloud.objects.AiUser;
import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;

/**
 * A logging in task that accesses AVOSCloud and attempts logging in a user.
 */
public final class LogInTask
        extends AsyncTask<Void, Void, LogInTask.TaskOutput> {

    /** Specialized return type that can accommodate an object, a signal, and possibly other parameters from the doInBackground() method. */
    public final class TaskOutput {

        /** Returns the AiUser in the TaskOutput object. Returns {@code null} if no user was returned from the server. */
        public AiUser getUser() { return _user; }
        private final AiUser _user;

        /** Returns the signal that will be used to invoke the listener onLogIn() method. */
        public CloudSignals getSignal() { return _signal; }
        private final CloudSignals _signal;

        /**
         * A data structure that can store an AiUser object that contains information about a user and a CloudSignals object.
         * @param u The user instance.
         * @param s The signal that will be used to trigger the {@code onLogIn} method of the listener.
         */
        TaskOutput(AiUser u, CloudSignals s) { _user = u; _signal = s; }

    }

    private String _username, _password;
    CloudEventListeners.OnLogInListener _lis;

    /**
     * These must match the server's error message text exactly, because the switch below compares
     * the message against them.
     */
    private static final String FAILURE_CONNECTION = "Wrong response content type:null";
    private static final String FAILURE_INCORRECT_CREDENTIALS = "The username and password mismatch.";
    private static final String FAILURE_NO_SUCH_USER = "Could not find user";

    /**
     * Login task that passes in the username and password (email), and a {@code LogInListener}.
     * @param username The email of the user.
     * @param password The password.
     * @param lis The {@code LogInListener} callback that is called once the task is finished.
     */
    public LogInTask(String username, String password,
                     CloudEventListeners.OnLogInListener lis) {
        _username = username;
        _password = password;
        _lis = lis;
    }

    @Override
    protected TaskOutput doInBackground(Void... voids) {
        TaskOutput output;
        try {
            // logIn sets the current user, so the user read on the next line is the one just
            // logged in.
            AVUser.logIn(_username, _password, AiUser.class);
            AiUser user = AVUser.getCurrentUser(AiUser.class);
            output = new TaskOutput(user, CloudSignals.OK);
        } catch (AVException ex) {
            String msg = ex.getLocalizedMessage();
            AiLog.e(this, msg);
            // The error is told apart by its message text.
            switch (msg) {
                case FAILURE_CONNECTION:
                    output = new TaskOutput(null, CloudSignals.FAILURE);
                    break;
                case FAILURE_INCORRECT_CREDENTIALS:
                    output = new TaskOutput(null, CloudSignals.USERNAME_PW_MISMATCH);
                    break;
                case FAILURE_NO_SUCH_USER:
                    output = new TaskOutput(null, CloudSignals.NO_SUCH_USER);
                    break;
                default:
                    output = new TaskOutput(null, CloudSignals.FAILURE);
                    break;
            }
        }

        return output;
    }

    @Override
    protected void onPostExecute(TaskOutput to) {
        super.onPostExecute(to);
        // Called on the UI thread, so the listener may update views.
        _lis.onLogIn(to);
    }

}
