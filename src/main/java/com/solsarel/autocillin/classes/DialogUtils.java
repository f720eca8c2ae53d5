/*
 * Shows alert dialogs with a fixed title for each kind and one OK button; every helper funnels
 * into showDialog. The exception and API error helpers first turn their input into readable text.
 */
package com.solsarel.autocillin.classes;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's message dialogs: one OK button, whose listener (may be null) runs on dismissal by it.
 */
public class DialogUtils {
    public static void showDialog(Context context, String title, CharSequence message, DialogInterface.OnClickListener listener) {
        // With a listener the dialog is not cancelable, so back presses and outside taps cannot
        // close it and skip the listener. Without a listener it can be dismissed either way.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(listener == null)
                .setPositiveButton("OK", listener)
                .show();
    }

    public static void showErrorDialog(Context context, String message) {
        showErrorDialog(context, message, null);
    }

    public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, "Error", message, listener);
    }

    public static void showSuccessDialog(Context context, String message) {
        showSuccessDialog(context, message, null);
    }

    public static void showSuccessDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, "Berhasil", message, listener);
    }

    public static void showInfoDialog(Context context, String message) {
        showDialog(context, "Info", message, null);
    }

    public static void showExceptionDialog(Context context, Exception e) {
        showExceptionDialog(context, e, null);
    }

    public static void showExceptionDialog(Context context, Exception e, DialogInterface.OnClickListener listener) {
        // Some exceptions carry no message, and toString() then at least gives the class name.
        showErrorDialog(context, e.getMessage() != null ? e.getMessage() : e.toString(), listener);
    }

    public static void showAPIExceptionDialog(Context context, String body) {
        showAPIExceptionDialog(context, body, null);
    }

    /**
     * Shows the "message" of the server's JSON error body, else the body itself.
     */
    public static void showAPIExceptionDialog(Context context, String body, DialogInterface.OnClickListener listener) {
        String message = body;
        // A null or blank body gets a fixed text instead of an empty dialog.
        if (body == null || body.trim().isEmpty()) {
            message = "Tidak berhasil terhubung dengan server.";
        } else {
            try {
                // A JSON object without "message" shows the whole body. A body that is not an
                // object, such as plain text or HTML, throws and keeps the body as the message.
                message = new JSONObject(body).optString("message", body);
            } catch (JSONException e) {
                // not JSON: the body is the message
            }
        }
        showErrorDialog(context, message, listener);
    }
}
