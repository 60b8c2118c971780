/*
 * Single callback carrying a request code, a result code and a result Bundle.
 */
package net.nornevo.reader.main.list.callback;

import android.os.Bundle;

public interface ListCallback {

    void onResult(int requestCode, int resultCode, Bundle data);
}
