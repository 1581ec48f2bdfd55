/*
 * Links a user to a question in its own cloud class, under the keys user and question. Both
 * getters catch any failure to read or convert the pointer, log it and return null instead, so
 * callers must handle a null result.
 */
package com.selsadex.cloud.objects;

import com.selsadex.tools.AiLog;
import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

@AVClassName("Anonymous")
public class Anonymous extends AVObject {
    public void setUser(AVUser user) {
        put("user", user);
    }

    public AVUser getUser() {
        AVUser user = null;
        try {
            user = getAVUser("user");
        } catch (Exception ex) {
            AiLog.wtf(this, "Unable to get user! " + ex.getLocalizedMessage());
        }
        return user;
    }

    public void setQuestion(Question question) {
        put("question", question);
    }

    public Question getQuestion() {
        Question question = null;
        try {
            question = getAVObject("question", Question.class);
        } catch (Exception e) {
            AiLog.e(this, e.getLocalizedMessage());
        }
        return question;
    }
}
