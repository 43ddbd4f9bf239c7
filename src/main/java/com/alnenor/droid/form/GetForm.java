/*
 * Loads form definitions by name from the app's assets and posts them back through a
 * HandlerMessenger. Each definition is read from forms/<name>.regform, parsed, and given the saved
 * data stored for that name. run chooses the reply by how many names were collected: failure for
 * none, a single BarzForm for one, and a list for more.
 */
package com.alnenor.droid.form;

import android.content.Context;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.form.data.BarzForm;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.util.Arrays;
import java.util.List;

public class GetForm extends RestMethod {

    public List<String> mForms = J.newArrayList();
    private HandlerMessenger  mMessenger;

    /**
     * A null or empty name is not added, so run then replies with a generic failure.
     */
    public GetForm(HandlerMessenger msg, String formName) {
        mMessenger = msg;
        if (DataUtils.notEmpty(formName))
            mForms.add(formName);
    }

    public GetForm(HandlerMessenger msg, String... formNames) {
        mMessenger = msg;

        if (formNames != null)
            mForms.addAll(Arrays.asList(formNames));
    }

    /**
     * Returns null when the asset text is null. For example, the name BestOfLoginForm reads
     * forms/BestOfLoginForm.regform.
     */
    public static BarzForm formFromName(Context context, String name) {
        // Get Filler Form
        String formData = A.readAssetText(context, "forms/" + name + ".regform");
        L.p("Form Data: " + formData);

        if (formData == null)
        	 return null;

        BarzForm form = BarzForm.fromJsonString(formData, name);

        // Pre-Load Saved Data if present

        L.p("Getting form data for... " + name);
        // Attaches previously stored field values so the rendered form can load them.
        form.savedData = BarzApp.INSTANCE.getDB().getFormData(name);

        return form;
    }

    private void getSingleForm() {
        String formName = mForms.get(0);

        // Get Filler Form
        BarzForm form = formFromName(mMessenger.context, formName);

        if (form == null)
            mMessenger.sendResult(null, Messages.MSG_GENERIC_FAILURE);
        else {
            L.p("Sending form: " + form);
            mMessenger.sendResult(form, Messages.MSG_GENERIC_SUCCESS);
        }

    }

    /**
     * Forms whose asset is missing are skipped, so the list can be shorter than the names or even
     * empty, and success is still sent. Callers must check the size.
     */
    private void getMultipleForms() {
        List<BarzForm> forms = J.newArrayList();
        for (String formName : mForms) {
            BarzForm form = formFromName(mMessenger.context, formName);
            if (form != null) {
                forms.add(form);
            }
        }

        mMessenger.sendResult(forms, Messages.MSG_GENERIC_SUCCESS);
    }

    @Override
    public void run() {

        if (mForms.isEmpty())
            mMessenger.sendResult(null, Messages.MSG_GENERIC_FAILURE);
        else if (mForms.size() == 1)
            getSingleForm();
        else
            getMultipleForms();
    }

}
