/*
 * Stores the user's contact details, account type and user id for the feedback code. Name, phone,
 * QQ and email are written both to the SharedPreferences file "user" and to a hidden XML file at
 * the root of external storage. The getters prefer cachedContacts, which callers load from that
 * XML with readContactsXml and pass in through setCachedContacts. The user id lives in the "user"
 * table of FeedbackDatabase, keyed by account type, and the account type itself sits in the
 * preferences that PrefsUtils returns. One shared instance keeps the Context passed on first use.
 */
package com.lenovo.feedback.setting;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.lenovo.feedback.bean.ContactsBean;
import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.PrefsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ContactsStorage {

    private static ContactsStorage instance;
    private final String firstRunKey = "first";
    private final String accountTypeKey = "account_type";
    private final String loadedIconKey = "loaded_icon2";
    private final String ifileKey = "ifile";
    private final String ufileKey = "ufile";
    private boolean initialized = false;
    private Context context;
    /**
     * Snapshot of the XML file supplied by callers; nothing here reloads it, so it reflects the
     * file only as of the last setCachedContacts call.
     */
    private ContactsBean cachedContacts;
    private final String itcodeShowCountKey = "itcode_show_count";
    private final String itcodeShowRandomKey = "itcode_show_random";
    private final String itcodeShowRandomUserKey = "itcode_show_random_user";

    private ContactsStorage(Context context) {
        this.context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one,
     * and the synchronized method keeps two threads from building two instances.
     */
    public synchronized static ContactsStorage getInstance(Context context) {
        if (instance == null)
            instance = new ContactsStorage(context);

        return instance;
    }

    public void setCachedContacts(ContactsBean contactsBean) {
        this.cachedContacts = contactsBean;
    }

    private SharedPreferences getPreferences() {
        return PrefsUtils.getPreferences(context);
    }

    private SharedPreferences.Editor getEditor() {
        return PrefsUtils.getEditor(context);
    }

    public int getAccountType() {
        // -1 means no type has been stored yet; getOrCreateUserId stores 2 the first time it
        // creates an id.
        return getPreferences().getInt(accountTypeKey, -1);
    }

    public void setAccountType(int type) {
        // commit blocks until the value is written and returns whether that succeeded; the result
        // is ignored here.
        getEditor().putInt(accountTypeKey, type).commit();
    }

    public boolean isAddinfoWarned() {
        return getPreferences().getBoolean("isWarnedAddinfo", false);
    }

    public boolean markAddinfoWarned() {
        return getEditor().putBoolean("isWarnedAddinfo", true).commit();
    }

    // The contacts file on external storage wins over the SharedPreferences copy.
    public String getUserName() {
        String state = Environment.getExternalStorageState();
        String name = "";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File ContactsFile = new File(Environment.getExternalStorageDirectory(),
                    ".feedback_contacts.xml");
            // The file's existence only gates the cached copy: the value comes from
            // cachedContacts, not from reading the file here, and a null field falls through to
            // the preferences. Example: with the file present but cachedContacts.name null, the
            // result is the stored "name" preference, or "" if there is none.
            if (ContactsFile.exists() && cachedContacts != null && cachedContacts.name != null) {
                Logger.log(this.getClass(), "getUserName by sd card");
                name = cachedContacts.name;
                return name;
            }
        }
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Logger.log(this.getClass(), "getUserName by SharedPreferences");
        return shared.getString("name", "");
    }

    public void setUserName(String userName) {
        // Only the preference copy changes here; the XML file and cachedContacts change only
        // through writeContactsXml and setCachedContacts.
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("name", userName);
        editor.commit();
    }

    public String getUserPhone() {
        String state = Environment.getExternalStorageState();
        String phone = "";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File ContactsFile = new File(Environment.getExternalStorageDirectory(),
                    ".feedback_contacts.xml");
            // Same precedence as getUserName, with "phone" as the preference key.
            if (ContactsFile.exists() && cachedContacts != null && cachedContacts.phone != null) {
                Logger.log(this.getClass(), "getUserPhone by sd card");
                phone = cachedContacts.phone;
                return phone;
            }
        }
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Logger.log(this.getClass(), "getUserPhone by SharedPreferences");
        return shared.getString("phone", "");
    }

    public void setUserPhone(String userPhone) {
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("phone", userPhone);
        editor.commit();
    }

    public String getUserQQ() {
        String state = Environment.getExternalStorageState();
        String qq = "";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File ContactsFile = new File(Environment.getExternalStorageDirectory(),
                    ".feedback_contacts.xml");
            // Same precedence; the preference key is "QQ", while the XML element is "qq".
            if (ContactsFile.exists() && cachedContacts != null && cachedContacts.qq != null) {
                Logger.log(this.getClass(), "getUserQQ by sd card");
                qq = cachedContacts.qq;
                return qq;
            }
        }
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Logger.log(this.getClass(), "getUserQQ by SharedPreferences");
        return shared.getString("QQ", "");
    }

    public void setUserQQ(String userQQ) {
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("QQ", userQQ);
        editor.commit();
    }

    public String getUserEmail() {
        String state = Environment.getExternalStorageState();
        String email = "";
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File ContactsFile = new File(Environment.getExternalStorageDirectory(),
                    ".feedback_contacts.xml");
            // Same precedence as the other getters, with "email" as the preference key.
            if (ContactsFile.exists() && cachedContacts != null && cachedContacts.email != null) {
                Logger.log(this.getClass(), "getUserEmail by sd card");
                email = cachedContacts.email;
                return email;
            }
        }
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        Logger.log(this.getClass(), "getUserEmail by SharedPreferences");
        return shared.getString("email", "");
    }

    public void setUserEmail(String userEmail) {
        SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("email", userEmail);
        editor.commit();
    }

    // Falls back to the device id, then to a random UUID, and stores the result under account type 2.
    public String getOrCreateUserId() {
        // On a fresh install getAccountType gives -1, so the row at=-1 is read, found missing, and
        // a new id is created. After setAccountType(2), later calls read the at=2 row that
        // setUserId wrote.
        String userId = readDbString(getAccountType(), "userid");
        if (TextUtils.isEmpty(userId)) {
            setAccountType(2);
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can return null or empty, which the UUID fallback covers; a UUID differs
            // on every call, so it persists only through setUserId below.
            userId = tm.getDeviceId();
            if (TextUtils.isEmpty(userId))
                userId = UUID.randomUUID().toString();

            setUserId(userId);
        }
        return userId;
    }

    public void setUserId(String userId) {
        // Always writes under account type 2, whatever getAccountType currently returns.
        writeDbValue(2, "userid", userId);
    }

    private SQLiteDatabase getDatabase() {
        return FeedbackDatabase.getDatabase();
    }

    private void writeDbValue(int accountType, String column, String value) {
        Cursor cursor = null;
        // A null value is stored as an empty string, which readDbString returns and
        // getOrCreateUserId treats like a missing id.
        if (value == null)
            value = "";

        try {
            cursor = getDatabase().query("user", null, "at=?",
                    new String[] {
                        String.valueOf(accountType)
                    }, null, null, null);
            ContentValues values = new ContentValues();
            values.put(column, value);
            // Upsert by hand: when no row exists for this account type, a new row is inserted
            // carrying the at column. Otherwise only the given column of the matching rows is
            // updated.
            if (!cursor.moveToFirst()) {
                values.put("at", accountType);
                getDatabase().insert("user", null, values);
            } else {
                getDatabase().update("user", values, "at=?",
                        new String[] {
                            String.valueOf(accountType)
                        });
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so callers cannot tell whether the value was
            // stored.
            Logger.log(this.getClass(), "setDbValue", ex);
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String readDbString(int accountType, String column) {
        Cursor cursor = null;
        String value = null;
        try {
            cursor = getDatabase().query("user", null, "at=?",
                    new String[] {
                        String.valueOf(accountType)
                    }, null, null, null);
            // No row gives null, and the early return still runs the finally block, so the cursor
            // is closed.
            if (!cursor.moveToFirst()) {
                return value;
            } else {
                // Only the first matching row is read; an exception here or in the query is logged
                // below and also yields null.
                value = cursor.getString(cursor.getColumnIndex(column));
            }
        } catch (Exception e) {

            Logger.log(getClass(), "getDbString", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;

    }

    public void writeContactsXml(ContactsBean contactsBean) {
        String state = Environment.getExternalStorageState();
        // Nothing is written when external storage is not mounted, and the caller gets no sign of
        // this.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            XmlSerializer serializer = Xml.newSerializer();
            File ContactsFile = new File(Environment.getExternalStorageDirectory(),
                    ".feedback_contacts.xml");
            FileOutputStream fos = null;
            try {
                // FileOutputStream truncates any existing file, so each call replaces the whole
                // document with one contacts element holding name, phone, qq and email in that
                // order.
                fos = new FileOutputStream(ContactsFile);
                serializer.setOutput(fos, "utf-8");
                serializer.startDocument("utf-8", true);
                serializer.startTag(null, "contacts");
                serializer.startTag(null, "name");
                serializer.text(contactsBean.name);
                serializer.endTag(null, "name");
                serializer.startTag(null, "phone");
                serializer.text(contactsBean.phone);
                serializer.endTag(null, "phone");
                serializer.startTag(null, "qq");
                serializer.text(contactsBean.qq);
                serializer.endTag(null, "qq");
                serializer.startTag(null, "email");
                serializer.text(contactsBean.email);
                serializer.endTag(null, "email");
                serializer.endTag(null, "contacts");
                serializer.endDocument();
                Logger.log(this.getClass(), "contacts xml save success");
            } catch (Exception e) {
                Logger.log(this.getClass(), "save contacts fail", e);
            } finally {
                // The stream is closed even after a serializer failure.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public ContactsBean readContactsXml() {
        String state = Environment.getExternalStorageState();
        // Returns null only when storage is not mounted. Otherwise a bean is always returned, with
        // its fields left null when the file is missing or unreadable.
        ContactsBean contactsBean = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            contactsBean = new ContactsBean();
            FileInputStream fis = null;
            try {
                File ContactsFile = new File(Environment.getExternalStorageDirectory(),
                        ".feedback_contacts.xml");
                // A missing file is only logged; the FileInputStream constructor below then
                // throws, the catch logs that too, and the empty bean is returned.
                if (!ContactsFile.exists()) {
                    Logger.log(this.getClass(), "FB_CONTACTS_XML is not exist");
                }
                fis = new FileInputStream(ContactsFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fis, "utf-8");
                int type = parser.getEventType();

                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        // Tags are matched by name wherever they appear, so a repeated tag
                        // overwrites the earlier value, and unknown tags are ignored. nextText
                        // reads the element's text and leaves the parser on its end tag, which
                        // next() then steps past.
                        case XmlPullParser.START_TAG:
                            if ("name".equals(parser.getName())) {
                                contactsBean.name = parser.nextText();
                            } else if ("phone".equals(parser.getName())) {
                                contactsBean.phone = parser.nextText();
                            } else if ("qq".equals(parser.getName())) {
                                contactsBean.qq = parser.nextText();
                            } else if ("email".equals(parser.getName())) {
                                contactsBean.email = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    type = parser.next();
                }
            } catch (Exception e) {
                Logger.log(this.getClass(), "parseContactsXml()", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return contactsBean;
    }
}
