/*
 * An ArrayList that can render its items as one comma-joined string with no spaces, so the items 1
 * and 2 give "1,2".
 */
package app.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

public class JoinableList<T> extends ArrayList<T> {

    public JoinableList() {
        super();
    }

    public JoinableList(Collection<? extends T> c) {
        super(c);
    }

    public String joinWithComma() {
        return TextUtils.join(",", JoinableList.this);
    }
}
