/*
 * Registers or logs in a best-of user on a background RestMethod, taking email and password from
 * the form entries labelled email_address and password. Registration calls the combined
 * register-and-login service, reads a user id from the JSON reply, logs in again for uuid and
 * role, and stores the user. Login stores the user from the login result and then fetches that
 * user's votes. Results and failures go to the messenger when one is set, and any exception
 * becomes a generic network failure.
 */
package com.alnenor.droid.rest;

import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.form.data.BarzForm;
import com.alnenor.droid.form.data.ElementType;
import com.alnenor.droid.form.data.FormEntry;
import com.alnenor.droid.json.UserRegistrationHandler;
import com.alnenor.droid.data.Messages;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;

public class SubmitBestOfRegistration extends RestMethod {

   private BarzForm mForm;
   private HandlerMessenger mMessenger;
   private boolean mRegister;
   public SubmitBestOfRegistration(HandlerMessenger msg, BarzForm form, boolean register) {
      mMessenger = msg;
      mForm = form;
      mRegister = register;
   }
   
   private void sendGenericFailure() {
      sendGenericFailure("Network Error.");
   }
   
   private void sendGenericFailure(String msg) {
      // With a null messenger every report is skipped.
      if (mMessenger != null) mMessenger.sendResult(msg, Messages.MSG_GENERIC_FAILURE);
   }
   
   private void registerNewUser() {
      
      FormEntry email = (FormEntry) mForm.specification.getByTypeAndLabel(ElementType.Entry, "email_address");
      FormEntry pass = (FormEntry) mForm.specification.getByTypeAndLabel(ElementType.Entry, "password");

      BestOfNetUtils.NetResult res = GetBestOfData.registerUserAndLogin(email.getText(), pass.getText());

      // A missing reply or body sends the default text; a non-200 reply with a body sends its text
      // with HTML removed and square brackets stripped.
      if (res == null || res.responseCode != 200 || res.is == null) {
         if (res == null || res.is == null) sendGenericFailure();
         else {
            String msg = DataUtils.html2text(res.isToString()).replace("[", "").replace("]","");
            sendGenericFailure(msg);
         }
         return;
      }

      // Stays -1 when parsing throws, since the exceptions are only printed, which leads to the
      // failure branch below.
      int uid = -1;
      try {
         uid = UserRegistrationHandler.fromStream(res.is);
      } catch (JsonParseException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
      
      BestOfLogin.LoginUserResult r = null;

      if (uid > -1) {
         r = BestOfLogin.loginUser(email.getText(), pass.getText());
         if (r.success()) {
            BestOfUtils.setUser(uid, r.uuid, r.role, email.getText(), pass.getText());
            BestOfLogin.loginUser();
         }      
      } else {
         sendGenericFailure();
      }

      if (mMessenger != null) mMessenger.sendResult("BestOfRegForm", Messages.MSG_FORM_SUBMITTED);
   }
   
   private void loginUser() {
      FormEntry email = (FormEntry) mForm.specification.getByTypeAndLabel(ElementType.Entry, "email_address");
      FormEntry pass = (FormEntry) mForm.specification.getByTypeAndLabel(ElementType.Entry, "password");

      String u = email.getText();
      String p = pass.getText();
      
      BestOfLogin.LoginUserResult r = BestOfLogin.loginUser(u, p);
      
      // Starts as success and switches to failure if login fails; either way the messenger gets
      // the login's errorMessage as its text.
      int res = Messages.MSG_FORM_SUBMITTED;

      if (r.success()) {
         BestOfUtils.setUser(r.uid, r.uuid, r.role, u, p);
         GetUserVotes.fetchUserVotes();
      } else {
         res = Messages.MSG_GENERIC_FAILURE;
      }
      if (mMessenger != null) mMessenger.sendResult(r.errorMessage, res);
   }
   
   @Override
   public void run() {
      try {
         if (mRegister) registerNewUser();
         else loginUser();
      } catch (Exception e) {
         // Any exception ends the task with a generic failure sent to the messenger.
         e.printStackTrace();
         sendGenericFailure();
      } 
   }

}
