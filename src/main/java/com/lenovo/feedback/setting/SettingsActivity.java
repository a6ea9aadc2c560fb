/*
 * Screen for viewing and editing the user's contact details. onCreate loads the XML contacts file
 * into the ContactsStorage cache before setViews fills the four fields, so the getters can prefer
 * the file's values over the stored preferences. On submit the inputs are validated, saved to both
 * the XML file and the preferences, and reloaded into the cache. The activity then finishes with
 * result code 20 and a "saved" extra. An "ADD_CONTACTS" extra of "1" only changes the submit
 * button's label.
 */
package com.lenovo.feedback.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.bean.ContactsBean;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.Validator;
import com.lenovo.feedback.util.ToastUtils;

public class SettingsActivity extends BaseActivity {

    private EditText nameEdit, emailEdit, phoneEdit, qqEdit;
    private Button submitButton;
    private ImageView backButton;
    private ContactsStorage contactsStore;
    private String addContactsFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.configTheme();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.fb_contacts_settings);
        super.configActionBar();
        Logger.log(this.getClass(), "进入联系方式设置界面SettingsActivity");

        contactsStore = ContactsStorage.getInstance(this.getApplicationContext());
        contactsStore.setCachedContacts(contactsStore.readContactsXml());
        Intent intent = getIntent();
        addContactsFlag = intent.getStringExtra("ADD_CONTACTS");
        // findViews has to run before setListeners and setViews, because both dereference the view
        // fields it assigns.
        findViews();
        setListeners();
        setViews();
    }

    @Override
    protected void findViews() {
        super.findViews();

        backButton = (ImageView) findViewById(R.id.back);
        nameEdit = (EditText) findViewById(R.id.editText_name);
        emailEdit = (EditText) findViewById(R.id.editText_email);
        phoneEdit = (EditText) findViewById(R.id.editText_phone);
        qqEdit = (EditText) findViewById(R.id.editText_qq);
        submitButton = (Button) findViewById(R.id.btn_ok);
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {

            // Per-watcher flag, so the too-long toast appears once each time the 25-character mark
            // is reached rather than on every keystroke.
            boolean tooLongWarned = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The check uses the whole field length. Example: typing the 25th character shows
                // the toast and the 26th does not; deleting back to 24 re-arms the flag in
                // afterTextChanged, so reaching 25 again warns again.
                if (nameEdit.length() >= 25 && !tooLongWarned) {
                    tooLongWarned = true;
                    Toast.makeText(getApplicationContext(), R.string.fb_setting_error_texttolong, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (nameEdit.length() < 25) {
                    tooLongWarned = false;
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                // Checks run in the order name, email, phone, QQ, and the first failure shows its
                // toast and returns before anything is saved. A name containing the fb_official
                // string anywhere is rejected.
                if (name.indexOf(getString(R.string.fb_official)) >= 0) {
                    ToastUtils.showToast(SettingsActivity.this, R.string.fb_not_allow_official);
                    return;
                }

                String email = emailEdit.getText().toString().trim();
                // Email, phone and QQ are optional: an empty value skips its validator and is
                // saved as "".
                if (!TextUtils.isEmpty(email) && !Validator.isEmail(email)) {
                    ToastUtils.showToast(SettingsActivity.this, R.string.fb_error_email);
                    return;
                }

                String phone = phoneEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(phone) && !Validator.isPhoneNumber(phone)) {
                    ToastUtils.showToast(SettingsActivity.this, R.string.fb_error_phone);
                    return;
                }

                String qq = qqEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(qq) && !Validator.isQq(qq)) {
                    ToastUtils.showToast(SettingsActivity.this, R.string.fb_error_qq);
                    return;
                }

                ContactsBean contactsBean = new ContactsBean();
                contactsBean.name = name;
                contactsBean.phone = phone;
                contactsBean.qq = qq;
                contactsBean.email = email;
                // Both stores are written so the XML file and the preferences agree; if storage is
                // not mounted, only the preferences receive the values.
                contactsStore.writeContactsXml(contactsBean);
                contactsStore.setUserName(name);
                contactsStore.setUserEmail(email);
                contactsStore.setUserPhone(phone);
                contactsStore.setUserQQ(qq);

                // getInstance returns the existing singleton, so this step only refreshes its
                // cache from the file just written, keeping later getter calls in line with the
                // saved values.
                contactsStore = ContactsStorage.getInstance(getApplicationContext());
                contactsStore.setCachedContacts(contactsStore.readContactsXml());

                Intent intent = new Intent();
                intent.putExtra("saved", "saved");
                // Leaving through the back button calls finish without setting a result, so only
                // this path reports code 20 with the extra "saved"="saved".
                setResult(20, intent);
                finish();
            }
        });
    }

    @Override
    protected void setViews() {
        super.setViews();
        setTitle(getString(R.string.fb_contact_information));
        showBackButton();
        // The getters return the freshly cached XML values or fall back to the preferences, and
        // give "" when neither holds anything.
        nameEdit.setText(contactsStore.getUserName());
        nameEdit.setLongClickable(true);
        emailEdit.setText(contactsStore.getUserEmail());
        emailEdit.setLongClickable(true);
        String lastUserPhone = contactsStore.getUserPhone();
        // Without a saved phone number, prefill with the SIM's line number.
        if (TextUtils.isEmpty(lastUserPhone)) {
            TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null, which becomes an empty field; a prefilled number is
            // saved only if the user submits.
            lastUserPhone = tMgr.getLine1Number();
            if (lastUserPhone == null)
                lastUserPhone = "";
        }
        phoneEdit.setText(lastUserPhone);
        phoneEdit.setLongClickable(true);
        qqEdit.setText(contactsStore.getUserQQ());
        qqEdit.setLongClickable(true);

        // Only the label changes; submit behaves the same either way.
        if ("1".equals(addContactsFlag)) {
            submitButton.setText(getResources().getString(R.string.fb_submit));
        }
    }

}
