/*
 * Callback that receives either a typed result with a Bundle or a Response2 error.
 */
package core;

import android.os.Bundle;

import responses.Response2;

public interface ResultCallback<T> {

        public void onSuccess(T t, Bundle args);

        public void onError(Response2 dispatched);

}
