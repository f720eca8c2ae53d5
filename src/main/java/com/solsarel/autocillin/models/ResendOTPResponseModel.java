/*
 * Builds an OTP resend result from a JSON string in its constructor and then exposes the parsed
 * fields through getters and setters. Any parse failure is turned into a failed result instead of
 * being thrown.
 */
package com.solsarel.autocillin.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendOTPResponseModel {

    private String data;
    private boolean success;
    private String message;
    private int resendTimeout;

    /**
     * Any JSONException, including one from a missing or mistyped key, sets success false with the
     * exception's message, empty data and resendTimeout 0. data is never read from the JSON.
     */
    public ResendOTPResponseModel(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // The keys are read in order, so if a later one fails, for example
            // {"success":true,"message":"ok"} with no resendTimeout, the catch overwrites the
            // earlier values and leaves success false with the exception text as message.
            success = jsonObject.getBoolean("success");
            message = jsonObject.getString("message");
            resendTimeout = jsonObject.getInt("resendTimeout");
        } catch (JSONException e) {
            success = false;
            message = e.getMessage();
            // On the success path data is never assigned and stays null, so it is "" only after a
            // parse failure.
            data = "";
            resendTimeout = 0;
        }
    }

    /**
     * Autoboxes the primitive field, so it never returns null.
     */
    public Boolean getSuccess() {
        return success;
    }

    /**
     * Unboxes its argument into the primitive field, so passing null throws NullPointerException.
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getResendTimeout() {
        return resendTimeout;
    }

    /**
     * Returns the same value as getSuccess, but as a primitive boolean.
     */
    public boolean isSuccess() {
        try {
            return success;
        } catch (Exception e) {
            return true;
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResendTimeout(int resendTimeout) {
        this.resendTimeout = resendTimeout;
    }
}
