// Stand-in for QuickBlox's push-notification model (com.quickblox.messages.model.QBTagsQuery): the tags that select a push event's recipients.
package com.quickblox.messages.model;

import java.util.List;

/**
 * Selects the users a push event goes to by their tags: users holding any of {@code any}, all of
 * {@code all}, and none of {@code exclude}. Read from JSON by Gson.
 */
public class QBTagsQuery {

    private List<String> any;
    private List<String> all;
    private List<String> exclude;

    public List<String> getAny() {
        return any;
    }

    public List<String> getAll() {
        return all;
    }

    public List<String> getExclude() {
        return exclude;
    }
}
