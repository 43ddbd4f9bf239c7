/*
 * Loads one form named in the launching intent, renders it, and submits its content as JSON.
 * onCreate starts GetForm with that name. The static handler renders the returned form; on a
 * submit reply it shows success and closes the activity, or reports the error and keeps the form
 * open. onSubmit validates the form, serializes it and starts SubmitAndSaveForm under the same
 * name.
 */
package com.alnenor.droid.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.form.data.BarzForm;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import org.json.JSONObject;

public class FormActivity extends Activity implements BarzForm.OnSubmit {
    /**
     * The form name passed here is read from the intent twice: in onCreate to load the form and in
     * onSubmit to name the submission.
     */
    public static void displayForm(Context context, String formName, boolean isDialog) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.putExtra("FORM_NAME@com.alnenor.droid.data", formName);
        intent.putExtra("EXTRA_DIALOG@com.alnenor.droid.data", isDialog);
        context.startActivity(intent);
    }

    

    private ViewGroup mFormWrapper;

    /**
     * Static handler; the target activity comes from each result's caller. Success carries a
     * single BarzForm here, because onCreate gives GetForm exactly one name.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            L.p("Received message: " + msg.what + ", Obj: " + msg.obj);
            if (msg.obj != null) {
                HandlerResult res = (HandlerResult) msg.obj;
                final FormActivity caller = (FormActivity) res.caller;
                if (msg.what == Messages.MSG_GENERIC_SUCCESS) {
                    caller.setForm((BarzForm) res.result);
                }
                else if (msg.what == Messages.MSG_FORM_SUBMITTED) {
                    caller.setFormSubmitted((String) res.result);
                }
                else if(msg.what == Messages.MSG_FORM_FAILURE) {
                    caller.handleFormFailure((String) res.result);
                }
                else {
                    caller.handleGenericFailure();
                }
            }
        }
    };

    private void setFormSubmitted(String formName) {
        DialogManager.hideDialogs(this);

        Toast.makeText(FormActivity.this, R.string.form_submitted_successfully, Toast.LENGTH_LONG).show();
        BarzSettings.setFormSubmitted(this, formName);
        finish();
    }

    private void handleGenericFailure() {

        DialogManager.hideDialogs(this);
        Toast.makeText(FormActivity.this, R.string.forum_submit_error, Toast.LENGTH_LONG).show();
    }

    /**
     * An empty message gives the same generic toast as other failures. A non-empty one is shown in
     * an info dialog instead.
     */
    private void handleFormFailure(String error){
        if(DataUtils.isEmpty(error))
            handleGenericFailure();
        else{
            DialogManager.hideDialogs(this);
            DialogManager.showSimpleInfoDialog(this, getString(R.string.error), error);
        }
    }
    
    /**
     * A null form closes the activity. Otherwise the busy dialog from onCreate is hidden after
     * rendering.
     */
    private void setForm(BarzForm form) {
        if (form == null) {
            finish();
            return;
        }
        L.p("Rendering form...");
        form.renderToViewGroup(mFormWrapper);
        L.p("Setting submit listener...");
        form.setOnSubmitListener(this);
        L.p("Loading from SavedData");
        form.loadFromSavedData();
        DialogManager.hideDialogs(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_loading);
        setContentView(R.layout._form_activity_);
        mFormWrapper = (ViewGroup) A.fromId(this, R.id.formwrapper);

        String formName = getIntent().getStringExtra("FORM_NAME@com.alnenor.droid.data");
        HandlerMessenger messenger = HandlerMessenger.make(this, this, mHandler);
        L.p("FORM: " + formName);
        // With one String argument Java picks GetForm's single-name constructor. That constructor
        // ignores a null or empty name, so a missing extra leads to a failure reply.
        new GetForm(messenger, formName).start();
    }

    /**
     * Returns true only when the submission was started. Being offline or missing required fields
     * returns false after showing a message.
     */
    @Override
    public boolean onSubmit(BarzForm form) {
        boolean isOnline = A.isOnline(this);
        if (!isOnline) {
            Toast.makeText(this, R.string.no_connectivity, Toast.LENGTH_LONG).show();
            return false;
        }
        L.p("Submitting Form from Activity (" + form + ")");
        if (form.hasEmptyRequiredFields()) {
            DialogManager.showSimpleInfoDialog(this, R.string.invalid_data, R.string.required_data_missing);
        }
        else {
            JSONObject json = form.toJSONString(this);
            L.p("Generated JSON Chunk:\n" + json);
            HandlerMessenger messenger = HandlerMessenger.make(this, this, mHandler);
            String formName = getIntent().getStringExtra("FORM_NAME@com.alnenor.droid.data");
            new SubmitAndSaveForm(messenger, json, formName).start();
            return true;
        }
        return false;
    }

}
