/*
 * Static helpers shared by the screens, the receivers and the service: the settings store and the
 * number-keyed stores (contact names, contact photos, notes), contact lookup, phone number
 * normalising, the Latin form of a name, the record folder, time formatting, store and mail
 * intents, and the network, ad and Play services checks.
 */
package com.dallavan.callrecorder.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallavan.core.AdGate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.Locale;

public class AppUtils {
    private static final int REQUEST_PLAY_SERVICES = 9000;
    private static final String DEFAULT_DIR_NAME = "CallRecorder";

    // Latin letters for the Persian and Arabic letters; characters not listed are kept as they are.
    private static final String PERSIAN_LETTERS = "آاأإءبپتثجچحخدذرزژسشصضطظعغفقکكگلمنوؤهةیيىئ";
    private static final String[] LATIN_LETTERS = {
            "a", "a", "a", "e", "", "b", "p", "t", "s", "j", "ch", "h", "kh", "d", "z", "r", "z", "zh",
            "s", "sh", "s", "z", "t", "z", "a", "gh", "f", "gh", "k", "k", "g", "l", "m", "n", "v", "v",
            "h", "h", "i", "i", "i", "i"};

    /* Stores */

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getContactNamePreferences(Context context) {
        return context.getSharedPreferences("contact_names", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getContactPhotoPreferences(Context context) {
        return context.getSharedPreferences("contact_photos", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNotePreferences(Context context) {
        return context.getSharedPreferences("notes", Context.MODE_PRIVATE);
    }

    public static String getNoteByNumber(Context context, String phoneNumber) {
        return getNotePreferences(context).getString(phoneNumber, null);
    }

    /* Contacts */

    /**
     * Looks the number up in the phone's contacts and returns the contact's name, or null when no
     * contact has it. The contact's photo URI is kept in the photo store under the same number
     * (removed when the contact has none), so the rows can show it.
     */
    public static String getContactName(Context context, String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
        String name = null;
        String photoUri = null;
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                photoUri = cursor.getString(1);
            }
            cursor.close();
        }
        getContactPhotoPreferences(context).edit().putString(phoneNumber, photoUri).apply();
        return name;
    }

    /* Numbers */

    /**
     * The upper-case ISO region of the phone: the SIM's country, else the network's, else the
     * locale's.
     */
    public static String getCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(iso)) iso = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(iso)) iso = Locale.getDefault().getCountry();
        return iso.toUpperCase(Locale.US);
    }

    /**
     * The one form in which numbers are stored and compared: E.164 ("+989121234567") for a valid
     * number, read in the given region when it has no country code; anything else, such as the
     * "Incoming"/"Outgoing" label of a hidden caller, comes back unchanged.
     */
    public static String normalizePhoneNumber(String phoneNumber, String countryIso) {
        String e164 = PhoneNumberUtils.formatNumberToE164(phoneNumber, countryIso);
        return e164 != null ? e164 : phoneNumber;
    }

    public static String formatPhoneNumber(String phoneNumber, String countryIso) {
        return normalizePhoneNumber(phoneNumber, countryIso);
    }

    /**
     * The last digits (at most length of them) of the number as an int, 0 when it has none.
     */
    public static int getPhoneMatchKey(String phoneNumber, int length) {
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
        if (digits.length() > length) digits = digits.substring(digits.length() - length);
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The Latin form of a Persian or Arabic name, letter by letter; Persian and Arabic digits
     * become ASCII digits, ASCII is kept.
     */
    public static String toEnglishName(String name) {
        if (name == null) return null;
        StringBuilder builder = new StringBuilder();
        for (char c : name.toCharArray()) {
            int index = PERSIAN_LETTERS.indexOf(c);
            if (index >= 0) {
                builder.append(LATIN_LETTERS[index]);
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                builder.append((char) ('0' + c - '\u06F0'));
            } else if (c >= '\u0660' && c <= '\u0669') {
                builder.append((char) ('0' + c - '\u0660'));
            } else if (c == '\u200C') {
                builder.append(' ');
            } else if (c < '\u064B' || c > '\u0652') { // short vowel marks are dropped
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /* Files */

    public static String getRecordDir(Context context) {
        String path = getPreferences(context).getString("store_path", null);
        if (TextUtils.isEmpty(path)) return getDefaultRecordDir(context);
        new File(path).mkdirs();
        return path;
    }

    public static String getDefaultRecordDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), DEFAULT_DIR_NAME);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getStorePath(Context context) {
        return getRecordDir(context);
    }

    /* Time */

    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }

    public static int getProgressPercentage(long current, long total) {
        return total > 0 ? (int) (current * 100 / total) : 0;
    }

    public static int progressToTimer(int progress, int total) {
        return (int) ((long) progress * total / 100);
    }

    /* Intents */

    public static void openStorePage(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void sendEmail(Context context, String subject, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, subject));
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /* Checks */

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAdEnabled(Context context) {
        return !AdGate.isAdFree();
    }

    public static boolean isGooglePlayServicesReady(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void promptGooglePlayServices(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        if (availability.isUserResolvableError(code)) {
            availability.getErrorDialog(activity, code, REQUEST_PLAY_SERVICES).show();
        }
    }
}
