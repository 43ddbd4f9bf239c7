/*
 * Shows a registration form and a login form on one screen and switches between them. onCreate
 * starts GetForm for both form names. The static handler stores the returned list and renders the
 * entry chosen by mRegister: index 0 for registration, index 1 for login. Form actions fade the
 * wrapper out and render the other form. Submits are validated; a registration must also pass a
 * one-time terms acceptance; then SubmitBestOfRegistration sends them. Its reply either toasts
 * success and finishes the activity, or toasts an error and leaves the form open.
 */
package com.alnenor.droid.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.Terms;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.form.data.BarzForm;
import com.alnenor.droid.rest.SubmitBestOfRegistration;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.util.List;

public class BestOfRegLogin extends Activity implements BarzForm.OnSubmit, BarzForm.OnAction {

    /**
     * Starts this activity. onCreate reads the register flag back with a default of true, so
     * registration shows first when the extra is absent.
     */
    public static void displayForm(Context context, boolean isDialog, boolean register) {
        Intent intent = new Intent(context, BestOfRegLogin.class);
        intent.putExtra("EXTRA_DIALOG@com.alnenor.droid.data", isDialog);
        intent.putExtra("EXTRA_REGISTER@com.alnenor.droid.data", register);
        context.startActivity(intent);
    }

    

    private ViewGroup   mFormWrapper;
    /**
     * True selects the registration form at index 0 of mForms, false the login form at index 1.
     * The order comes from the names passed to GetForm in onCreate.
     */
    private boolean     mRegister;
    /**
     * Set only by the handler's success branch, and null until loading finishes.
     */
    private List<BarzForm> mForms;

    /**
     * Static, so it holds no activity of its own; each message carries its target activity as the
     * result's caller. Success means the forms were loaded, MSG_FORM_SUBMITTED means a submission
     * was accepted, and any other code is treated as a failure whose result is read as an error
     * text.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            L.p("Received message: " + msg.what + ", Obj: " + msg.obj);
            if (msg.obj != null) {
                HandlerResult res = (HandlerResult) msg.obj;
                final BestOfRegLogin caller = (BestOfRegLogin) res.caller;
                if (msg.what == Messages.MSG_GENERIC_SUCCESS) {
                    caller.saveForms((List<BarzForm>) res.result);
                    caller.setForms();
                }
                else if (msg.what == Messages.MSG_FORM_SUBMITTED) {
                    caller.setFormSubmitted((String) res.result);
                }
                else {
                    caller.handleGenericFailure((String) res.result);
                }
            }
        }
    };

    /**
     * Whether the terms have been accepted in this activity instance. It starts true when no terms
     * asset exists, and once true, later registrations skip the terms dialog.
     */
    private boolean mAccepted;

    /**
     * For the demo role this restarts triggering and keeps the activity open until the user
     * confirms the dialog. Every other role closes it straight after the toast.
     */
    private void setFormSubmitted(String formName) {
        DialogManager.hideDialogs(this);

        Toast.makeText(BestOfRegLogin.this, mRegister ? R.string.registration_successful
            : R.string.login_successful, Toast.LENGTH_LONG).show();
        BarzSettings.setFormSubmitted(this, formName);

        if ("demo".equalsIgnoreCase(BestOfUtils.mCurrentUserRole)) {
            final Context context = this;
            ServiceHelper.INSTANCE.stopTriggering(this);
            ServiceHelper.INSTANCE.startTriggering(this);
            DialogManager.showSimpleOkDialog(this, getString(R.string.ok),
                getString(R.string.demo_user_login_text), getString(R.string.demo_user_login_title), new Runnable() {
                    public void run() {
                        ((Activity) context).finish();
                    }
                });
        }
        else {
            finish();
        }
    }

    /**
     * Leaves the form on screen so the user can correct it and resubmit.
     */
    private void handleGenericFailure(String error) {

        DialogManager.hideDialogs(this);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Flips the current form and re-renders. From registration (mRegister true) it moves to login,
     * and from login back to registration.
     */
    private void showRegistration() {
        mRegister = !mRegister;
        displayForm();
    }

    /**
     * Fades the wrapper out over 250 ms and swaps the form in setForms only when the fade ends, so
     * the old form stays visible during the fade.
     */
    private void displayForm() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setForms();
            }
        });
        mFormWrapper.startAnimation(anim);
    }

    private void showLogin() {
        if (mForms == null || mForms.size() < 0) {
            finish();
            return;
        }
        else {
            // Prefills the email on the form currently shown, before mRegister is flipped. The
            // password is no longer remembered, so its entry is left empty.
            BarzForm f = mForms.get(mRegister ? 0 : 1);
            // Fields are prefilled only when the settings allow one user per device.
            if (BarzSettings.INSTANCE.isOneUserPerDevice()) {
                f.setText("email_address", BestOfUtils.getLastUser());
                f.setText("password", BestOfUtils.getLastPass());
            }

        }

        // Flips mRegister after the prefill, so the next render shows the other form.
        mRegister = !mRegister ? true : false;
        displayForm();

    }

    private void saveForms(List<BarzForm> forms) {
        mForms = forms;
    }

    /**
     * Renders the form selected by mRegister into the wrapper and makes this activity its submit
     * and action listener. Fewer than two loaded forms closes the activity, because both index 0
     * and index 1 must exist.
     */
    private void setForms() {

        if (mForms == null || mForms.size() < 2) {
            finish();
            return;
        }

        // On the first render the wrapper is empty, so no fade-in runs. On later swaps the fade-in
        // starts and the old views are removed before the new form is drawn.
        if (mFormWrapper.getChildCount() > 0) {
            AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
            anim2.setInterpolator(new DecelerateInterpolator());
            anim2.setDuration(250);
            mFormWrapper.startAnimation(anim2);

            mFormWrapper.removeAllViews();
        }

        BarzForm form = mForms.get(mRegister ? 0 : 1);

        L.p("Rendering form...");
        form.renderToViewGroup(mFormWrapper);
        L.p("Setting submit listener...");
        form.setOnSubmitListener(this);
        form.setOnActionListener(this);
        L.p("Loading from SavedData");
        form.loadFromSavedData();
        // Closes the busy dialog shown in onCreate once a form is on screen.
        DialogManager.hideDialogs(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This busy dialog stays up until setForms or a failure reply hides it.
        DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_loading);
        setContentView(R.layout._form_for_bestof_);
        mFormWrapper = (ViewGroup) A.fromId(this, R.id.formwrapper);

        mRegister = getIntent().getBooleanExtra("EXTRA_REGISTER@com.alnenor.droid.data", true);


        HandlerMessenger messenger = HandlerMessenger.make(this, this, mHandler);
        // Two names reach GetForm's varargs constructor, so its reply is a list in this order:
        // registration at index 0, login at index 1.
        new GetForm(messenger, "BestOfRegForm", "BestOfLoginForm").start();
        
        // Without a terms page there is nothing to accept, so registration submits directly.
        if(!A.assetExists(this, "bestof", "terms.html"))
            mAccepted=true;
    }

    /**
     * Returns true only when a request is sent right away. Being offline, a null form, missing
     * required fields, mismatched passwords or a pending terms dialog all return false.
     */
    private boolean submitForm(BarzForm form) {
        boolean isOnline = A.isOnline(this);
        if (!isOnline) {
            Toast.makeText(this, R.string.no_connectivity, Toast.LENGTH_LONG).show();
            return false;
        }

        if (form != null) {
            L.p("Submitting Form from Activity (" + form + ")");
            if (form.hasEmptyRequiredFields()) {
                DialogManager.showSimpleInfoDialog(this, R.string.invalid_data, R.string.required_data_missing);
            }
            else {
                if (mRegister && !form.passwordConfirm("password", "password_confirm")) {
                    Toast.makeText(this, R.string.passwords_don_t_match, Toast.LENGTH_LONG).show();
                    return false;
                }
                // Registration goes through the terms check, which sends the request itself.
                if(mRegister)
                    return acceptFirst(form);
                    
                // Only login reaches this point, so mRegister is false and the logging-in text is
                // shown.
                DialogManager.showSimpleBusyDialog(this, R.string.empty, mRegister ? R.string.registering___
                    : R.string.busy_loggin_in_);
                HandlerMessenger messenger = HandlerMessenger.make(this, this, mHandler);
                new SubmitBestOfRegistration(messenger, form, mRegister).start();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onSubmit(BarzForm form) {
        return submitForm(form);
    }

    /**
     * If the terms were already accepted, the registration is sent now and true is returned.
     * Otherwise the terms dialog is shown and false is returned, and the request is sent later
     * from the accept callback.
     */
    private boolean acceptFirst(final BarzForm form) {
        final Runnable register = new Runnable(){
            public void run()
            {
                // mRegister is read when the runnable runs, not when it is built.
                DialogManager.showSimpleBusyDialog(BestOfRegLogin.this, R.string.empty, mRegister ? R.string.registering___
                    : R.string.busy_loggin_in_);
                HandlerMessenger messenger = HandlerMessenger.make(BestOfRegLogin.this, BestOfRegLogin.this, mHandler);
                new SubmitBestOfRegistration(messenger, form, mRegister).start();
            }
        };
        
        if(mAccepted){
            register.run();
            return true;
        }
        
        Terms terms = new Terms(this, "bestof/terms.html");
        terms.setOnAcceptedListener(new Terms.OnAcceptedListener(){
            public void onAccepted()
            {
                mAccepted=true;
                register.run();
            }
        });
        terms.show();
        
        return false;
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any dialog still open for this activity, such as the busy dialog while a
        // request is pending.
        DialogManager.hideDialogs(this);
    }

    @Override
    public void onAction(String action) {
        L.p("On Action....");
        // Action names are matched ignoring case; empty or unknown actions do nothing.
        if (DataUtils.notEmpty(action)) {
            if ("show_user_registration".equalsIgnoreCase(action)) {
                // Both display actions flip the current form. This one first may prefill the
                // current form's email and password fields.
                showLogin();
            }
            else if ("show_user_login".equalsIgnoreCase(action)) {
                showRegistration();
            }
            else if ("submit_user_registration".equalsIgnoreCase(action)) {
                // Both submit actions submit whichever form is currently shown, picked by the same
                // index rule as setForms.
                BarzForm form = mForms.get(!mRegister ? 1:0);
                form.triggerOnSubmit(this);
            }
            else if ("submit_user_login".equalsIgnoreCase(action)) {
                BarzForm form = mForms.get(!mRegister ? 1:0);
                form.triggerOnSubmit(this);

            }
        }

    }

}
