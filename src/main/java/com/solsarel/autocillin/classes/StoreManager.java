/*
 * Keeps the app's session and user state in one process-wide instance and persists it to a private
 * SharedPreferences file. load fills the fields from preferences and save writes them back.
 * Strings and JSON-serialized objects and lists are encrypted with AesCbcWithIntegrity under keys
 * derived from SHARED_PREFERENCE_SECRET_KEY; booleans, the expiry long and the terms text stay
 * plain. An "encrypted" flag marks the stored format: when it is absent, load reads older plain
 * values and immediately calls save, so later loads take the decrypting path. Getters and setters
 * touch memory only, and changes reach storage only when save runs.
 */
package com.solsarel.autocillin.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.solsarel.autocillin.models.FindMyCarModel;
import com.solsarel.autocillin.models.PrepareSubmitDataModel;
import com.solsarel.autocillin.models.ReminderModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.tozny.crypto.android.AesCbcWithIntegrity.CipherTextIvMac;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoreManager {
    /**
     * Created lazily by getManager; every caller shares this one instance for the life of the
     * process.
     */
    private static StoreManager storeManager;
    /**
     * Date fields pass through APIDateSerializer on write and APIDateDeserializer on read.
     * serializeNulls makes a null object serialize as the JSON text null instead of being dropped,
     * which is how a null addClaimProfile survives a save and load.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new APIDateDeserializer()).registerTypeAdapter(Date.class, new APIDateSerializer()).serializeNulls().create();

    private boolean gcmTokenSent = false;
    private String gcmToken = "";
    private boolean askedToReviewApp=false;
    private ArrayList<AddClaimProfileModel> addClaimProfiles = new ArrayList<>();
    private AddClaimProfileModel addClaimProfile;
    /**
     * -1 is the starting value. save writes neither this index nor prepareSubmitData, so both
     * return to their defaults when the process restarts.
     */
    private int selectedAddClaimProfileIndex = -1;
    private PrepareSubmitDataModel prepareSubmitData=null;

    private String termsAndConditions = "";

    private CustomerAccountModel account=null;
    private String accessToken="";
    private String refreshToken="";
    /**
     * 0 is what load yields when no expiry has ever been saved.
     */
    private long expires=0;
    private ArrayList<Integer> readInboxMessageIds = new ArrayList<>();
    private ArrayList<Integer> readNewsIds = new ArrayList<>();
    private ArrayList<ReminderModel> reminders = new ArrayList<>();
    private FindMyCarModel findMyCar = null;

    public static final String SHARED_PREFERENCE_NAME = "Autocillin";
    /**
     * Passed through CommonUtils.extractXorKey on every load and save to build the cipher keys. If
     * it changes, values saved under the old keys fail to decrypt and load stops at the first of
     * them.
     */
    public static final String SHARED_PREFERENCE_SECRET_KEY = "YOUR_SHARED_PREFERENCE_SECRET_KEY";
    public static final String SIGNATURE_KEY = "YOUR_SIGNATURE_KEY";

    /**
     * The first call creates an instance with default field values; it holds no stored data until
     * load runs on it.
     */
    public static StoreManager getManager(){
        if (StoreManager.storeManager == null)
            StoreManager.storeManager = new StoreManager();
        return StoreManager.storeManager;
    }

    /**
     * A key that is missing or stored as "" leaves its field at the current in-memory value, so
     * load never clears state that is already there.
     */
    public void load(Context context){
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        boolean isEncrypted = sp.getBoolean("encrypted", false);
        // Legacy path: the plain values are read directly, then save rewrites the whole set
        // encrypted with the flag set. Once that save succeeds, this branch is not taken again.
        if(!isEncrypted) { // read plain data, then store it encrypted
            this.gcmToken =sp.getString("gcmToken", "");
            this.gcmTokenSent = sp.getBoolean("gcmTokenSent", false);
            this.askedToReviewApp = sp.getBoolean("askedToReviewApp", false);

            this.accessToken =sp.getString("accessToken", "");
            this.refreshToken =sp.getString("refreshToken", "");
            this.expires = sp.getLong("expires", 0);

            String accountString = sp.getString("account", "");
            // "" stands for no account; save writes exactly that when account is null.
            if (!accountString.equals(""))
                this.account = this.gson.fromJson(accountString, CustomerAccountModel.class);

            // The TypeToken carries the List<Integer> element type past erasure, so Gson builds
            // Integer elements for the ArrayList fields.
            Type listInt = new TypeToken<List<Integer>>() {}.getType();
            String readInboxMessageIdsString = sp.getString("readInboxMessageIds", "");
            if(!readInboxMessageIdsString.equals(""))
                this.readInboxMessageIds = this.gson.fromJson(readInboxMessageIdsString, listInt);

            String readNewsIdsString = sp.getString("readNewsIds", "");
            if(!readNewsIdsString.equals(""))
                this.readNewsIds = this.gson.fromJson(readNewsIdsString, listInt);

            Type listReminderModel = new TypeToken<List<ReminderModel>>() {}.getType();
            String remindersString = sp.getString("reminders", "");
            if(!remindersString.equals(""))
                this.reminders = this.gson.fromJson(remindersString, listReminderModel);

            String findMyCarString = sp.getString("findMyCar", "");
            if(!findMyCarString.equals(""))
                this.findMyCar = this.gson.fromJson(findMyCarString, FindMyCarModel.class);
            // addClaimProfiles, addClaimProfile and termsAndConditions are not read in this
            // branch, so save writes them from their current in-memory values.
            save(context);
        }
        else {
            AesCbcWithIntegrity.SecretKeys keys = null;
            try {
                // If building the keys or any decryption below throws, the catch ends the load at
                // that point. Fields read so far keep their new values and the rest stay
                // unchanged.
                keys = AesCbcWithIntegrity.keys(CommonUtils.extractXorKey(SHARED_PREFERENCE_SECRET_KEY));

                String value =sp.getString("gcmToken", "");

                if(!value.equals("")){
                    // The stored text is parsed back into its IV, MAC and ciphertext parts.
                    // decryptString checks the MAC before decrypting and throws if it does not
                    // match.
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                this.gcmToken = value;

                // Booleans and the expiry time are stored unencrypted, so they are read directly
                // in both branches.
                this.gcmTokenSent = sp.getBoolean("gcmTokenSent", false);
                this.askedToReviewApp = sp.getBoolean("askedToReviewApp", false);

                value =sp.getString("accessToken", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                this.accessToken = value;


                value =sp.getString("refreshToken", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                this.refreshToken = value;

                this.expires = sp.getLong("expires", 0);



                value =sp.getString("account", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String accountString = value;
                if (!accountString.equals(""))
                    this.account = this.gson.fromJson(value, CustomerAccountModel.class);

                Type listInt = new TypeToken<List<Integer>>() {}.getType();
                value =sp.getString("readInboxMessageIds", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String readInboxMessageIdsString = value;
                if(!readInboxMessageIdsString.equals(""))
                    this.readInboxMessageIds = this.gson.fromJson(readInboxMessageIdsString, listInt);

                value =sp.getString("readNewsIds", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String readNewsIdsString = value;
                if(!readNewsIdsString.equals(""))
                    this.readNewsIds = this.gson.fromJson(readNewsIdsString, listInt);

                Type listReminderModel = new TypeToken<List<ReminderModel>>() {}.getType();

                value =sp.getString("reminders", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String remindersString = value;
                if(!remindersString.equals(""))
                    this.reminders = this.gson.fromJson(remindersString, listReminderModel);

                value =sp.getString("findMyCar", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String findMyCarString = value;
                if(!findMyCarString.equals(""))
                    this.findMyCar = this.gson.fromJson(findMyCarString, FindMyCarModel.class);

                Type listAddClaimProfiles = new TypeToken<List<AddClaimProfileModel>>() {}.getType();
                value =sp.getString("addClaimProfiles", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String addclaimprofiles = value;
                if(!addclaimprofiles.equals(""))
                    this.addClaimProfiles = this.gson.fromJson(addclaimprofiles, listAddClaimProfiles);

                value =sp.getString("addClaimProfile", "");
                if(!value.equals("")){
                    CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(value);
                    value = AesCbcWithIntegrity.decryptString(cipherTextIvMac, keys);
                }
                String addclaimprofile = value;
                // save encrypts the text null when addClaimProfile is null. That decrypts to
                // "null", which is not "", so fromJson runs and sets the field back to null.
                if(!addclaimprofile.equals(""))
                    this.addClaimProfile = this.gson.fromJson(addclaimprofile, AddClaimProfileModel.class);

                // Kept as plain text, matching save.
                this.termsAndConditions = sp.getString("termsAndConditions", "");

            } catch (Exception e) {
                // Errors are only logged and load returns normally, so a caller cannot tell a
                // partial load from a full one.
                Log.d("AUTOCILLIN","LOAD FAILED: "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites every persisted key in one editor batch. apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    public void save(Context context){
        try {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.keys(CommonUtils.extractXorKey(SHARED_PREFERENCE_SECRET_KEY));
            SharedPreferences.Editor editor = sp.edit();
            // The flag is set in the same batch as the encrypted values, so the flag and those
            // values are committed together.
            editor.putBoolean("encrypted", true);

            // encrypt draws a fresh random IV on each call, so the stored text changes on every
            // save even when the token does not.
            CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gcmToken, keys);
            editor.putString("gcmToken", cipherTextIvMac.toString());

            editor.putBoolean("gcmTokenSent", this.gcmTokenSent);
            editor.putBoolean("askedToReviewApp", this.askedToReviewApp);

            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.accessToken, keys);
            editor.putString("accessToken", cipherTextIvMac.toString());

            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.refreshToken, keys);
            editor.putString("refreshToken", cipherTextIvMac.toString());
            editor.putLong("expires", this.expires);
            // A null account is stored as "" rather than as encrypted text, which is the value
            // load checks for.
            if(this.account!=null)
            {
                cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.account), keys);
                editor.putString("account", cipherTextIvMac.toString());
            }
            else
                editor.putString("account","");

            // Lists are always written; an empty list is stored as the encrypted text [].
            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.readInboxMessageIds), keys);
            editor.putString("readInboxMessageIds", cipherTextIvMac.toString());

            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.readNewsIds), keys);
            editor.putString("readNewsIds", cipherTextIvMac.toString());

            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.reminders), keys);
            editor.putString("reminders", cipherTextIvMac.toString());

            if(this.findMyCar!=null)
            {
                cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.findMyCar), keys);
                editor.putString("findMyCar", cipherTextIvMac.toString());
            }
            else
                editor.putString("findMyCar","");

            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.addClaimProfiles), keys);
            editor.putString("addClaimProfiles", cipherTextIvMac.toString());

            // No null check: a null profile is stored as the encrypted JSON null, which load turns
            // back into null.
            cipherTextIvMac = AesCbcWithIntegrity.encrypt(this.gson.toJson(this.addClaimProfile), keys);
            editor.putString("addClaimProfile", cipherTextIvMac.toString());

            editor.putString("termsAndConditions", this.termsAndConditions);

            editor.apply();
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d("AUTOCILLIN","SAVE FAILED: "+e.getMessage());
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public CustomerAccountModel getAccount() {
        return account;
    }

    public AddClaimProfileModel getAddClaimProfile() {
        return addClaimProfile;
    }

    /**
     * Returns the live list, not a copy, so changes made through it are persisted at the next
     * save.
     */
    public ArrayList<AddClaimProfileModel> getAddClaimProfiles() {
        return addClaimProfiles;
    }

    public long getExpires() {
        return expires;
    }

    public FindMyCarModel getFindMyCar() {
        return findMyCar;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public Gson getGson() {
        return gson;
    }

    public PrepareSubmitDataModel getPrepareSubmitData() {
        return prepareSubmitData;
    }

    /**
     * Live list; adding an id here is enough for the next save to store it.
     */
    public ArrayList<Integer> getReadInboxMessageIds() {
        return readInboxMessageIds;
    }

    public ArrayList<Integer> getReadNewsIds() {
        return readNewsIds;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Live list; ReminderAlarm is separate, so adding or removing a reminder here does not
     * schedule or cancel its alarm.
     */
    public ArrayList<ReminderModel> getReminders() {
        return reminders;
    }

    public int getSelectedAddClaimProfileIndex() {
        return selectedAddClaimProfileIndex;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public boolean isAskedToReviewApp() {
        return askedToReviewApp;
    }

    public boolean isGcmTokenSent() {
        return gcmTokenSent;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccount(CustomerAccountModel account) {
        this.account = account;
    }

    public void setAddClaimProfile(AddClaimProfileModel addClaimProfile) {
        this.addClaimProfile = addClaimProfile;
    }

    public void setAddClaimProfiles(ArrayList<AddClaimProfileModel> addClaimProfiles) {
        this.addClaimProfiles = addClaimProfiles;
    }

    public void setAskedToReviewApp(boolean askedToReviewApp) {
        this.askedToReviewApp = askedToReviewApp;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setFindMyCar(FindMyCarModel findMyCar) {
        this.findMyCar = findMyCar;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public void setGcmTokenSent(boolean gcmTokenSent) {
        this.gcmTokenSent = gcmTokenSent;
    }

    /**
     * Replaces the Gson used by load, save and ReminderAlarm's JSON extra. A replacement without
     * the Date adapters changes how stored dates are written and read.
     */
    public void setGson(Gson gson) {
        this.gson = gson;
    }

    public void setPrepareSubmitData(PrepareSubmitDataModel prepareSubmitData) {
        this.prepareSubmitData = prepareSubmitData;
    }

    public void setReadInboxMessageIds(ArrayList<Integer> readInboxMessageIds) {
        this.readInboxMessageIds = readInboxMessageIds;
    }

    public void setReadNewsIds(ArrayList<Integer> readNewsIds) {
        this.readNewsIds = readNewsIds;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setReminders(ArrayList<ReminderModel> reminders) {
        this.reminders = reminders;
    }

    public void setSelectedAddClaimProfileIndex(int selectedAddClaimProfileIndex) {
        this.selectedAddClaimProfileIndex = selectedAddClaimProfileIndex;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }
}
