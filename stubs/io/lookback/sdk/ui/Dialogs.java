// Stand-in for the Lookback SDK's Dialogs (io.lookback.sdk, not on Maven Central): a message in an alert
// dialog with an OK button.
package io.lookback.sdk.ui;

import android.app.AlertDialog;
import android.content.Context;

public class Dialogs {
    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
