/*
 * Runs the sign-in screen, which offers three paths: device passcode, email with password, and
 * new-user registration with an optional credit card. The tab buttons switch which layout is
 * visible. Most handlers then pick the request to build by checking whether the passcode field is
 * shown. Every request goes through the RideApiClient singleton; login and profile-choice replies
 * arrive in requestCallback, and registration replies arrive in profileCallback. Both callbacks
 * treat code 999 as success: they store the session token in the "PREFS_FILE" preferences and open
 * MainMenuActivity, while other codes lead to a choice dialog, a verification-code dialog or a
 * message. onCreateView must run before onActivityCreated, which then sets requestManager,
 * deviceId and creditCard for the listeners wired earlier.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornelix.companycar.R;
import com.tornelix.gw.activity.MainMenuActivity;
import com.tornelix.gw.activity.ResetPasswordActivity;
import com.tornelix.gw.activity.TermsAndConditionsActivity;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.LoginAsNewUserCheckProfileRequest;
import com.tornelix.gw.model.LoginAsNewUserProfileChoiceRequest;
import com.tornelix.gw.model.LoginResponse;
import com.tornelix.gw.model.LoginRequest;
import com.tornelix.gw.model.LoginWithDeviceIdProfileChoiceRequest;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.EmailRegisterRequest;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.model.RegistrationRequirementsResult;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The fragment keeps three kinds of state: view references found in onCreateView, registration
 * settings filled in by the requirements reply (providerType, termsRequired, termsUrl), and a
 * single creditCard that the card widgets edit. The listeners are fields rather than inline
 * classes so that one instance can be attached to several buttons and handed to showCustomDialog
 * as an action.
 */
public class LoginFragment extends Fragment {
    /**
     * Reported to the crash logger in onCreate and also returned by toString, so both places show
     * the same fragment name.
     */
    private final String TAG = "LoginFragment";

    /**
     * Replaced only when the requirements reply carries a non-null URL. Both terms launches pass
     * this value as the "url" extra, so a tap made before that reply arrives sends the initial
     * value.
     */
    String termsUrl = "";
    /**
     * Stays false until a successful requirements reply sets it. onRegisterClicked sends the user
     * through the terms screen only while this is true.
     */
    boolean termsRequired;
    /**
     * Copied from the requirements reply. The New User tab hides the card layout only when this is
     * 0; for any other value the card section keeps whatever visibility it already has.
     */
    int providerType;
    private RelativeLayout rootView = null;
    /**
     * Stays null until onActivityCreated assigns the singleton. Every login, registration and
     * requirements call goes through it.
     */
    private RideApiClient requestManager = null;
    /**
     * Filled in onActivityCreated from AppUtils.getDeviceUuid and sent on every request, whether
     * it is a login or a registration.
     */
    private String deviceId = null;
    private EditText passcodeField = null,
            emailField = null,
            passwordField = null;
    private TextView versionText = null;
    private Button forgotPasswordButton = null;
    private TextView titleText = null;
    private Button loginButton = null,
            withDeviceButton = null,
            withEmailButton = null,
            newUserButton = null;
    private LinearLayout emailLoginLayout = null,
            passcodeLoginLayout = null,
            creditCardLayout = null;
    /**
     * Passed to showPinDialog so its OK handler knows to resend a device passcode login rather
     * than an email login.
     */
    private final int modePasscode = 0;
    private final int modeEmail = 1;
    /**
     * The shared cache instance, taken in onCreateView. requestCallback reads the user profile
     * from it after a successful login.
     */
    RideCache settings = null;
    /**
     * Holds the most recent profile-choice dialog so the dismiss and choice listeners can close
     * it. Each call to showCustomDialog overwrites it, and every closer checks for null and
     * isShowing first.
     */
    private Dialog customDialog = null;
    private LinearLayout newUserLayout = null;
    private Button registerButton = null;
    private EditText firstNameField = null,
            lastNameField = null,
            regEmailField = null,
            regReEmailField = null,
            regPasswordField = null,
            regRePasswordField = null,
            regPhoneField = null,
            regAltPhoneField = null;
    private RelativeLayout termsLayout = null;
    private TextView termsText = null;
    private EditText cardDataField = null;
    private TextView expDateText = null;
    private Button amexButton = null,
            mcButton = null,
            dineButton = null,
            discButton = null,
            visaButton = null;
    private EditText zipCodeField = null;
    /**
     * Created with default values in onActivityCreated. The card-type buttons, the expiry listener
     * and submitRegistration all change this one object, and it is attached as the payment method
     * to every check-profile registration request.
     */
    private PaymentMethod2 creditCard = null;
    /**
     * A copy of the card field's text, kept current by its TextWatcher. Validation and submission
     * read this copy rather than the field.
     */
    private String cardNumber = "";
    /**
     * Stays null until the expiry row is first tapped, and each tap replaces it.
     * validateRegistration treats null here as "no expiry chosen".
     */
    private DateTimePickerDialog expDatePicker = null;
    /**
     * Seeds each new picker. It starts at the current month and is replaced whenever a pick is
     * accepted, so reopening the picker starts from the last accepted month.
     */
    private GregorianCalendar expDate = null;
    private LinearLayout expDateLayout = null;
    private View.OnClickListener cardTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every card button must carry a tag whose text parses as an int; that number becomes
            // the card type id. A missing or non-numeric tag throws here.
            int cardType = Integer.parseInt(v.getTag().toString());

            selectCardType(cardType);
        }
    };
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnLogin: {
                    String pin = passcodeField.getText().toString();
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString();

                    // validateLogin only checks fields that are currently visible. It shows its
                    // own message and returns false on the first blank one, and in that case
                    // nothing is sent.
                    if(validateLogin(pin, email, password)) {
                        // isShown() is true only while the passcode layout is visible, so it
                        // reflects the tab the user chose. The same test is repeated in the reply
                        // handler to phrase its dialogs.
                        if(passcodeField.isShown()) {
                            LoginRequest request = new LoginRequest();

                            request.setAuthCode("YOUR_AUTH_CODE");
                            request.setPlatform(4);
                            request.setDeviceId(deviceId);
                            request.setPasscode(pin);
                            request.setAppVersion(AppUtils.getAppVersion(getActivity()));
                            request.setProviderId(getResources().getString(R.string.PROVIDER_ID));

                            // The PIN is saved before the request goes out, so it stays stored
                            // even when the login fails. commit() writes synchronously.
                            getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PIN", pin).commit();

                            // The reply comes back to requestCallback. A -1200 or -1210 reply
                            // there leads to showPinDialog, which resends this same kind of
                            // request with a verification code added.
                            requestManager.loginWithDeviceIdCheckProfile(getActivity(), requestCallback, request);
                        } else {
                            EmailLoginRequest request = new EmailLoginRequest();

                            request.setAuthCode("YOUR_AUTH_CODE");
                            request.setEmail(email);
                            request.setPassword(password);
                            request.setPlatform(4);
                            request.setDeviceId(deviceId);
                            request.setAppVersion(AppUtils.getAppVersion(getActivity()));
                            request.setProviderId(getResources().getString(R.string.PROVIDER_ID));

                            // Unlike the passcode path, nothing is saved locally before this
                            // request is sent.
                            requestManager.loginWithEmailCheckProfile(getActivity(), requestCallback, request);
                        }
                    }

                    break;
                }
                case R.id.btnForgotPassword: {
                    // Opens the reset screen as a new activity on top; the fragment stays where it
                    // is underneath.
                    getActivity().startActivity(new Intent(getActivity(), ResetPasswordActivity.class));

                    break;
                }
            }
        }
    };
    private View.OnClickListener switchTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab case restyles all three tab buttons: the chosen one gets a white background
            // and dark gray text, the others get the switch background. It then shows exactly one
            // input layout, so the isShown() checks elsewhere always see a single active mode.
            switch(v.getId()) {
                case R.id.btnWithDevice: {
                    withDeviceButton.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                    withDeviceButton.setTextColor(getResources().getColor(R.color.dark_gray));
                    withEmailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_switch_background));
                    withEmailButton.setTextColor(getResources().getColor(R.color.actionbar_textcolor));
                    newUserButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_switch_background));
                    newUserButton.setTextColor(getResources().getColor(R.color.actionbar_textcolor));

                    emailLoginLayout.setVisibility(View.GONE);
                    passcodeLoginLayout.setVisibility(View.VISIBLE);
                    newUserLayout.setVisibility(View.GONE);

                    // On the login tabs, Register is hidden and Login is shown; the New User case
                    // swaps the two. Only one submit button is ever visible.
                    registerButton.setVisibility(View.GONE);

                    loginButton.setVisibility(View.VISIBLE);

                    passcodeField.requestFocus();

                    versionText.setVisibility(View.VISIBLE);

                    break;
                }
                case R.id.btnWithEmail: {
                    withDeviceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_switch_background));
                    withDeviceButton.setTextColor(getResources().getColor(R.color.actionbar_textcolor));
                    withEmailButton.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                    withEmailButton.setTextColor(getResources().getColor(R.color.dark_gray));
                    newUserButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_switch_background));
                    newUserButton.setTextColor(getResources().getColor(R.color.actionbar_textcolor));

                    passcodeLoginLayout.setVisibility(View.GONE);
                    emailLoginLayout.setVisibility(View.VISIBLE);
                    newUserLayout.setVisibility(View.GONE);

                    registerButton.setVisibility(View.GONE);

                    loginButton.setVisibility(View.VISIBLE);

                    emailField.requestFocus();

                    versionText.setVisibility(View.VISIBLE);

                    break;
                }
                // Shows the registration form. From here onward, registration runs through
                // onRegisterClicked and profileCallback instead of the login callbacks.
                case R.id.btnNewUser: {
                    withDeviceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_switch_background));
                    withDeviceButton.setTextColor(getResources().getColor(R.color.actionbar_textcolor));
                    withEmailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_switch_background));
                    withEmailButton.setTextColor(getResources().getColor(R.color.actionbar_textcolor));
                    newUserButton.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                    newUserButton.setTextColor(getResources().getColor(R.color.dark_gray));

                    newUserLayout.setVisibility(View.VISIBLE);

                    // The card layout is only ever hidden here, never shown again, so once
                    // providerType is 0 at the time of a tap the card section stays gone.
                    // creditCardLayout.isShown() later decides whether card fields are validated
                    // and copied.
                    if(providerType == 0) {
                        creditCardLayout.setVisibility(View.GONE);
                    }

                    passcodeLoginLayout.setVisibility(View.GONE);
                    emailLoginLayout.setVisibility(View.GONE);

                    registerButton.setVisibility(View.VISIBLE);

                    loginButton.setVisibility(View.GONE);

                    firstNameField.requestFocus();

                    versionText.setVisibility(View.GONE);

                    break;
                }
            }
        }
    };
    private RideApiClient.ResultCallback requirementsCallback = new RideApiClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Replies with any code other than 999, or of any other type, are ignored, and the
            // fields keep their defaults.
            if (response.getCode() == 999) {
                if(response instanceof RegistrationRequirementsResult) {
                    RegistrationRequirementsResult registrationReqResult = (RegistrationRequirementsResult)response;
                    providerType = registrationReqResult.getUserVerificationOption();
                    termsRequired = registrationReqResult.hasTermsAndConditions();

                    // The terms row is made visible when terms are required but never hidden here,
                    // so it keeps its layout default otherwise.
                    if(termsRequired) {
                        termsLayout.setVisibility(View.VISIBLE);
                    }

                    // A null URL leaves termsUrl at its previous value instead of overwriting it.
                    if(registrationReqResult.getTermsUrl() != null) {
                        termsUrl = registrationReqResult.getTermsUrl();
                    }

                    // Also copied into a static field on AppUtils, so other screens can read the
                    // verification option without this fragment.
                    AppUtils.userVerificationOption = registrationReqResult.getUserVerificationOption();
                }
            }
        }
    };
    /**
     * Handles replies to both login kinds (device and email) and to the profile-choice requests
     * sent from the custom dialog. Each branch turns one reply code into a next step, and most
     * failure branches also clear the passcode and password fields.
     */
    private RideApiClient.ResultCallback requestCallback = new RideApiClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Nothing is shown once the fragment is detached.
            if(getActivity() == null) {
                return;
            }
            if (response.getCode() == 999) {
                if(response instanceof LoginResponse) {
                    // When checkPlayServices returns false, the successful reply is dropped here:
                    // no token is stored and no screen opens.
                    if(AppUtils.checkPlayServices(getActivity())) {
                        LoginResponse result = (LoginResponse) response;

                        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
                        // The token is written with commit(), which finishes before
                        // MainMenuActivity starts, so the next screen can read it.
                        prefs.edit().putString("SESSION_TOKEN", result.getSessionToken()).commit();

                        // This flag comes from the cached profile in settings, not from the login
                        // reply, and is saved next to the token.
                        boolean canLoginWithoutPin = settings.getUserProfile().canLoginWithoutPin();
                        prefs.edit().putBoolean("CAN_LOGIN_WIHOUT_PIN", canLoginWithoutPin).commit();

                        // These static fields on AppUtils carry the profile type, booker id and
                        // linked profiles on to the screens opened after login.
                        AppUtils.profileType = result.getProfileType();
                        AppUtils.bookerId = result.getBookerId();
                        AppUtils.linkedProfiles = result.getLinkedProfiles();

                        getActivity().startActivity(new Intent(getActivity(), MainMenuActivity.class));
                        // Finishing the host activity removes the login screen from the back
                        // stack, so Back from the main menu does not return here.
                        getActivity().finish();
                    }
                }
            } else if(response.getCode() == -1100) {
                if(passcodeField.isShown()) {
                    showCustomDialog(getActivity(), getResources().getString(R.string.no_profile_with_company), dismissListener, registerPasscodeListener, registerPasscodeAltListener);
                } else {
                    showCustomDialog(getActivity(), getResources().getString(R.string.no_profile_with_company), dismissListener, registerEmailListener, registerEmailAltListener);
                }
            } else if (response.getCode() == -1200 || response.getCode() == -1210) {
                if(passcodeField.isShown()) {
                    showPinDialog(modePasscode, response.getMessage());
                } else {
                    showPinDialog(modeEmail, response.getMessage());
                }
            } else if (response.getCode() == -1) {
                AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.", null);
                // Clearing the passcode field fires its TextWatcher with length 0, which is below
                // the 4-character trigger, so the clear does not start another login.
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -500) {
                AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.", null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -600) {
                if(passcodeField.isShown()) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Device and Passcode do not match.", null);
                } else {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Email Address and/or Passcode are invalid. If you are not registered yet, please go to 'New User'.", null);
                }

                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -602) {
                AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -603) {
                AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.", null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -604) {
                AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -700) {
                AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -801) {
                // This is the only branch that offers an action: pressing OK runs appStoreListener
                // to open the store page for this package.
                AppUtils.showConfirmDialog(getActivity(), "Client version " + AppUtils.getAppVersion(getActivity()) + " is not supported.\nPress OK to update.", appStoreListener, null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else if(response.getCode() == -1102) {
                AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login could not be done. Please contact the provider.", null);
                passcodeField.getText().clear();
                passwordField.getText().clear();
            } else {
                // The fallback for any other code. A null or blank message shows the code instead;
                // for example, code -42 with an empty message reads "Sorry, login failed (-42)",
                // and a non-blank message is appended after "Sorry, login failed. ".
                if (response.getMessage() == null || response.getMessage().trim().length() == 0) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed (" + response.getCode() + ")", null);
                    passcodeField.getText().clear();
                    passwordField.getText().clear();
                } else {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
                    passcodeField.getText().clear();
                    passwordField.getText().clear();
                }
            }
        }
    };
    private DialogInterface.OnClickListener appStoreListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object

            try {
                // The market: URI opens the store app directly. When no activity can handle it, an
                // ActivityNotFoundException sends the user to the web store URL instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    };
    /**
     * This is the Cancel action of the custom dialog. It only closes the dialog and sends nothing.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    /**
     * The "create" action for passcode mode: it sends profile choice 0 with the current passcode.
     * The reply goes back to requestCallback, so a success logs in and another -1100 would open
     * the choice dialog again.
     */
    private View.OnClickListener registerPasscodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String pinCode = passcodeField.getText().toString();

            LoginWithDeviceIdProfileChoiceRequest registerRequest = new LoginWithDeviceIdProfileChoiceRequest();

            registerRequest.setProfileChoice(0);
            registerRequest.setAuthCode("YOUR_AUTH_CODE");
            registerRequest.setPlatform(4);
            registerRequest.setDeviceId(deviceId);
            registerRequest.setPasscode(pinCode);
            registerRequest.setAppVersion(AppUtils.getAppVersion(getActivity()));
            registerRequest.setProviderId(getResources().getString(R.string.PROVIDER_ID));

            // The PIN is saved again before sending, the same way the login button path does it.
            getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PIN", pinCode).commit();

            requestManager.loginWithDeviceIdProfileChoice(getActivity(), requestCallback, registerRequest);

            // The dialog is dismissed only after the request is handed off; the reply arrives
            // later in requestCallback.
            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    /**
     * The "create" action for email mode: it sends profile choice 0 with the email and password
     * still in the login fields.
     */
    private View.OnClickListener registerEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            EmailRegisterRequest emailRegisterRequest = new EmailRegisterRequest();

            emailRegisterRequest.setProfileChoice(0);
            emailRegisterRequest.setAuthCode("YOUR_AUTH_CODE");
            emailRegisterRequest.setPlatform(4);
            emailRegisterRequest.setDeviceId(deviceId);
            emailRegisterRequest.setEmail(email);
            emailRegisterRequest.setPassword(password);
            emailRegisterRequest.setAppVersion(AppUtils.getAppVersion(getActivity()));
            emailRegisterRequest.setProviderId(getResources().getString(R.string.PROVIDER_ID));

            requestManager.loginWithEmailProfileChoice(getActivity(), requestCallback, emailRegisterRequest);

            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    /**
     * The second (guest) action for passcode mode. It is identical to registerPasscodeListener
     * except that it sends profile choice 1.
     */
    private View.OnClickListener registerPasscodeAltListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String pinCode = passcodeField.getText().toString();

            LoginWithDeviceIdProfileChoiceRequest registerRequest = new LoginWithDeviceIdProfileChoiceRequest();

            registerRequest.setProfileChoice(1);
            registerRequest.setAuthCode("YOUR_AUTH_CODE");
            registerRequest.setPlatform(4);
            registerRequest.setDeviceId(deviceId);
            registerRequest.setPasscode(pinCode);
            registerRequest.setAppVersion(AppUtils.getAppVersion(getActivity()));
            registerRequest.setProviderId(getResources().getString(R.string.PROVIDER_ID));

            getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PIN", pinCode).commit();

            requestManager.loginWithDeviceIdProfileChoice(getActivity(), requestCallback, registerRequest);

            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    /**
     * The second (guest) action for email mode. It is identical to registerEmailListener except
     * that it sends profile choice 1.
     */
    private View.OnClickListener registerEmailAltListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();

            EmailRegisterRequest emailRegisterRequest = new EmailRegisterRequest();

            emailRegisterRequest.setProfileChoice(1);
            emailRegisterRequest.setAuthCode("YOUR_AUTH_CODE");
            emailRegisterRequest.setPlatform(4);
            emailRegisterRequest.setDeviceId(deviceId);
            emailRegisterRequest.setEmail(email);
            emailRegisterRequest.setPassword(password);
            emailRegisterRequest.setAppVersion(AppUtils.getAppVersion(getActivity()));
            emailRegisterRequest.setProviderId(getResources().getString(R.string.PROVIDER_ID));

            requestManager.loginWithEmailProfileChoice(getActivity(), requestCallback, emailRegisterRequest);

            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    /**
     * Handles replies to new-user registration and its profile-choice follow-ups. On success it
     * stores the token and opens the main menu. Unlike requestCallback, it skips the Play services
     * check and does not set the profile fields on AppUtils.
     */
    private RideApiClient.ResultCallback profileCallback = new RideApiClient.ResultCallback() {
        @Override
        public void onResult(ApiResponse response) {
            // Nothing is shown once the fragment is detached.
            if(getActivity() == null) {
                return;
            }
            if(response.getCode() == 999) {
                if(response instanceof LoginResponse) {
                    LoginResponse result = (LoginResponse) response;

                    SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
                    prefs.edit().putString("SESSION_TOKEN", result.getSessionToken()).commit();

                    getActivity().startActivity(new Intent(getActivity(), MainMenuActivity.class));
                    getActivity().finish();
                }
            } else if(response.getCode() == -1100) {
                try{

                    // Offers create-profile or guest choices. Both listeners resend the
                    // registration form fields through profileCallback, so their replies come back
                    // here.
                    showCustomDialog(getActivity(), "You do not currently have a profile with our company. Would you like to:", dismissListener, createProfileListener, guestListener);
                } catch(Exception e){
                    showCustomDialog(getActivity(), "You do not currently have a profile with our company. Would you like to:", dismissListener, createProfileListener, guestListener);
                }
            } else if (response.getCode() == -1200 || response.getCode() == -1210) {
                // Unlike the login path, the server's message is not passed on here;
                // showVerificationDialog always says the code was emailed to the registration
                // address.
                showVerificationDialog();
            } else if (response.getCode() == -1) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.", null);
                } catch(Exception e){
                    AppUtils.showMessageDialog(getActivity(), "Login", "This Email Address is already registered.", null);
                }
            } else if(response.getCode() == -500) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.", null);
                } catch(Exception e){
                    AppUtils.showMessageDialog(getActivity(), "Login", "Server internal error.", null);
                }
            } else if(response.getCode() == -600) {
                try{

                    AppUtils.showMessageDialog(getActivity(), "Login", "Invalid login credentials.", null);
                } catch(Exception e) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Invalid login credentials.", null);
                }
            }  else if(response.getCode() == -602) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
                } catch(Exception e) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Email Address is not in the right format.", null);
                }
            } else if(response.getCode() == -603) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.", null);
                } catch(Exception e) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "One or more required fields are blank.", null);
                }
            } else if(response.getCode() == -604) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
                } catch(Exception e){
                    AppUtils.showMessageDialog(getActivity(), "Login", "Passcode is not strong enough.", null);
                }
            } else if(response.getCode() == -700) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
                } catch(Exception e) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Device not registered. Use 'With Email' instead.", null);
                }
            } else if(response.getCode() == -801) {
                try {
                    // Here an unsupported version only shows a message; there is no store button
                    // as there is in requestCallback.
                    AppUtils.showMessageDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersion(getActivity()) + " is not supported.", null);
                } catch(Exception e){
                    AppUtils.showMessageDialog(getActivity(), "Login", "Client version " + AppUtils.getAppVersion(getActivity()) + " is not supported.", null);
                }
            } else if(response.getCode() == -1102) {
                try {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login could not be done. Please contact the provider.", null);
                } catch(Exception e) {
                    AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login could not be done. Please contact the provider.", null);
                }

            }
            else {
                try {
                    // Same fallback as in requestCallback: a blank message shows the numeric code,
                    // otherwise the server's message is appended.
                    if (response.getMessage() == null || response.getMessage().trim().length() == 0) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed (" + response.getCode() + ")", null);
                    } else {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
                    }
                } catch(Exception e){
                    if (response.getMessage() == null || response.getMessage().trim().length() == 0) {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed (" + response.getCode() + ")", null);
                    } else {
                        AppUtils.showMessageDialog(getActivity(), "Login", "Sorry, login failed. " + response.getMessage(), null);
                    }
                }
            }
        }
    };
    /**
     * Reads the registration fields at click time and sends profile choice 0. This request carries
     * no payment method and no verification code, unlike the check-profile requests.
     */
    private View.OnClickListener createProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String email = regEmailField.getText().toString();
            String password = regPasswordField.getText().toString();
            String phone = regPhoneField.getText().toString();
            String altPhone = regAltPhoneField.getText().toString();

            LoginAsNewUserProfileChoiceRequest submitProfile = new LoginAsNewUserProfileChoiceRequest();

            submitProfile.setProfileChoice(0);
            submitProfile.setAuthCode("YOUR_AUTH_CODE");
            submitProfile.setEmail(email);
            submitProfile.setFirstName(firstName);
            submitProfile.setLastName(lastName);
            submitProfile.setPhone(phone);
            submitProfile.setProviderId(getResources().getString(R.string.PROVIDER_ID));
            submitProfile.setAltPhone(altPhone);
            submitProfile.setPassword(password);
            submitProfile.setPlatform(4);
            submitProfile.setDeviceId(deviceId);
            submitProfile.setAppVersion(AppUtils.getAppVersion(getActivity()));

            requestManager.loginAsNewUserProfileChoice(getActivity(), profileCallback, submitProfile);

            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    /**
     * Same as createProfileListener but with profile choice 1, the option wired to the dialog's
     * guest button.
     */
    private View.OnClickListener guestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String email = regEmailField.getText().toString();
            String password = regPasswordField.getText().toString();
            String phone = regPhoneField.getText().toString();
            String altPhone = regAltPhoneField.getText().toString();

            LoginAsNewUserProfileChoiceRequest submitChoice = new LoginAsNewUserProfileChoiceRequest();

            submitChoice.setProfileChoice(1);
            submitChoice.setAuthCode("YOUR_AUTH_CODE");
            submitChoice.setEmail(email);
            submitChoice.setFirstName(firstName);
            submitChoice.setLastName(lastName);
            submitChoice.setPhone(phone);
            submitChoice.setProviderId(getResources().getString(R.string.PROVIDER_ID));
            submitChoice.setAltPhone(altPhone);
            submitChoice.setPassword(password);
            submitChoice.setPlatform(4);
            submitChoice.setDeviceId(deviceId);
            submitChoice.setAppVersion(AppUtils.getAppVersion(getActivity()));

            requestManager.loginAsNewUserProfileChoice(getActivity(), profileCallback, submitChoice);

            if(customDialog != null) {
                if(customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        }
    };
    private View.OnClickListener expDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new picker is built on every tap, seeded with expDate, and it replaces the stored
            // reference that submitRegistration and the dialog listener read.
            expDatePicker = createDatePicker(expDate);
            expDatePicker.open();
        }
    };

    /**
     * Reads the form, stops on the first validation failure, and otherwise sends a check-profile
     * registration whose reply goes to profileCallback.
     */
    private void submitRegistration() {
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String email = regEmailField.getText().toString();
        String reEmail = regReEmailField.getText().toString();
        String password = regPasswordField.getText().toString();
        String rePassword = regRePasswordField.getText().toString();
        String phone = regPhoneField.getText().toString();
        String altPhone = regAltPhoneField.getText().toString();

        if(validateRegistration(firstName, lastName, email, reEmail, password, rePassword, phone, altPhone)) {
            // Card details are copied only while the card section is visible. When it is hidden,
            // creditCard is still attached but keeps whatever values it already holds.
            if(creditCardLayout.isShown()) {
                // validateRegistration has already made sure the picker exists when the card
                // section is shown. The year and month are read straight from the picker, not from
                // expDate.
                int year = expDatePicker.getYear();
                int month = expDatePicker.getMonth();

                creditCard.setExpYear(year);
                creditCard.setExpMonth(month);
                // The holder name joins the names with one space; for example, "Ana" and "Lee"
                // become "Ana Lee".
                creditCard.setHolderName(firstName + " " + lastName);
                creditCard.setCardNumber(cardNumber);
                creditCard.setPostalCode(zipCodeField.getText().toString());
                creditCard.setDefault(true);
            }

            LoginAsNewUserCheckProfileRequest registration = new LoginAsNewUserCheckProfileRequest();

            registration.setAuthCode("YOUR_AUTH_CODE");
            registration.setEmail(email);
            registration.setFirstName(firstName);
            registration.setLastName(lastName);
            registration.setPhone(phone);
            registration.setProviderId(getResources().getString(R.string.PROVIDER_ID));
            registration.setAltPhone(altPhone);
            registration.setPaymentMethod(creditCard);
            registration.setPassword(password);
            registration.setPlatform(4);
            registration.setDeviceId(deviceId);
            registration.setAppVersion(AppUtils.getAppVersion(getActivity()));

            requestManager.loginAsNewUserCheckProfile(getActivity(), profileCallback, registration);
        }
    }

    /**
     * Every picker uses the card_expired_dialog layout and reports its buttons to
     * expDateDialogListener, which reads the chosen values back from expDatePicker.
     */
    private DateTimePickerDialog createDatePicker(GregorianCalendar expDate) {
        DateTimePickerDialog picker = new DateTimePickerDialog(getActivity(), expDate);

        picker.setup(R.layout.card_expired_dialog, expDateDialogListener);

        return picker;
    }

    /**
     * Checks the passcode, email and password fields in that order, skipping any that are not
     * shown. Text that is only whitespace counts as blank. Returns true only when no visible field
     * is blank.
     */
    private boolean validateLogin(String pin, String email, String password) {
        boolean valid = false;

        if(passcodeField.isShown() && passcodeField.getText().toString().trim().length() == 0) {
            AppUtils.showMessageDialog(getActivity(), "Login", getString(R.string.enter_passcode), null);
        } else if(emailField.isShown() && emailField.getText().toString().trim().length() == 0) {
            AppUtils.showMessageDialog(getActivity(), "Login", getString(R.string.enter_email), null);
        } else if(passwordField.isShown() && passwordField.getText().toString().trim().length() == 0) {
            AppUtils.showMessageDialog(getActivity(), "Login", getString(R.string.enter_password), null);
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Checks run in a fixed order. The first failure shows a message, titled with the activity's
     * title, and returns false; later checks do not run.
     */
    private boolean validateRegistration(String firstName, String lastName, String email, String reEmail, String password, String rePassword, String phone, String altPhone) {
        if(firstName.length() == 0) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_first_name), null);

            return false;
        } else if(lastName.length() == 0) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_last_name), null);

            return false;
        } else if((email.length() == 0) || (!AppUtils.isValidEmail(email))) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_email), null);

            return false;
        } else if(!email.equals(reEmail)) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.emails_is_not_equals), null);

            return false;
        } else if((password.length() >= 0) && (password.length() < 4)) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_password), null);

            return false;
        } else if(!AppUtils.isNotSequentialOrRepeated(password)) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_stronger_password), null);

            return false;
        } else if(!password.equals(rePassword)) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.passwords_is_not_equals), null);

            return false;
        } else if(phone.length() == 0) {
            AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_phone_number), null);

            return false;
        } else {
            // Card checks run only while the card section is visible. They stop at the first
            // missing piece: number, number check, card type, expiry, then zip code.
            if(creditCardLayout.isShown()) {
                if(cardDataField.getText().toString().trim().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_credit_card_number), null);

                    return false;
                }

                HashMap<Boolean, String> validationMsg = new HashMap<>();

                // The map returned by AppUtils.validateCardNumber signals failure with a false
                // key, and that key's value is the message shown to the user.
                validationMsg = AppUtils.validateCardNumber(cardNumber, creditCard.getCardType());

                if(validationMsg.containsKey(false)) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), validationMsg.get(false), null);

                    return false;
                }

                // In this fragment only selectCardType sets the type name; onActivityCreated sets
                // a type id but no name. In practice the user must tap one of the card buttons.
                if(creditCard.getCardTypeName() == null || creditCard.getCardTypeName().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.select_credit_card_type), null);

                    return false;
                }

                // An expiry counts as chosen only when a picker exists and the label has text.
                // setExpDateText fills the label only when a pick is accepted.
                if((expDatePicker == null) || (expDateText.getText().toString().trim().isEmpty())) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_expd_date), null);

                    return false;
                }

                if(zipCodeField.getText().toString().trim().isEmpty()) {
                    AppUtils.showMessageDialog(getActivity(), getActivity().getTitle().toString(), getString(R.string.enter_cc_zip_code), null);

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Stores the type id and its name on creditCard, then highlights the matching button in white
     * on black and resets the others to black on white. The mapping is 1 amex, 2 MC, 3 visa, 4
     * dine, 5 disc. Any other id still updates creditCard but leaves the buttons as they were.
     */
    private void selectCardType(int cardTypeId) {
        creditCard.setCardType(cardTypeId);
        creditCard.setCardTypeName(AppUtils.cardTypeName(cardTypeId));

        switch(cardTypeId) {
            case 1: {
                amexButton.setTextColor(getResources().getColor(R.color.white));
                amexButton.setBackgroundColor(getResources().getColor(R.color.black));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;
            }
            case 2: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.white));
                mcButton.setBackgroundColor(getResources().getColor(R.color.black));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;
            }
            case 3: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.white));
                visaButton.setBackgroundColor(getResources().getColor(R.color.black));

                break;
            }
            case 4: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.white));
                dineButton.setBackgroundColor(getResources().getColor(R.color.black));
                discButton.setTextColor(getResources().getColor(R.color.black));
                discButton.setBackgroundColor(getResources().getColor(R.color.white));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;
            }
            case 5: {
                amexButton.setTextColor(getResources().getColor(R.color.black));
                amexButton.setBackgroundColor(getResources().getColor(R.color.white));
                mcButton.setTextColor(getResources().getColor(R.color.black));
                mcButton.setBackgroundColor(getResources().getColor(R.color.white));
                dineButton.setTextColor(getResources().getColor(R.color.black));
                dineButton.setBackgroundColor(getResources().getColor(R.color.white));
                discButton.setTextColor(getResources().getColor(R.color.white));
                discButton.setBackgroundColor(getResources().getColor(R.color.black));
                visaButton.setTextColor(getResources().getColor(R.color.black));
                visaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;
            }
        }
    }

    /**
     * Asks for the verification code that profileCallback requested. On OK it rebuilds the full
     * check-profile request from the registration fields as they are at that moment, adds the
     * code, and sends it to profileCallback. A further -1200 reply opens this dialog again; Cancel
     * sends nothing.
     */
    protected void showVerificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());

        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String verificationCode = input.getText().toString();

                String firstName = firstNameField.getText().toString();
                String lastName = lastNameField.getText().toString();
                String email = regEmailField.getText().toString();
                String password = regPasswordField.getText().toString();
                String phone = regPhoneField.getText().toString();
                String altPhone = regAltPhoneField.getText().toString();

                LoginAsNewUserCheckProfileRequest submitProfile = new LoginAsNewUserCheckProfileRequest();

                submitProfile.setAuthCode("YOUR_AUTH_CODE");
                submitProfile.setEmail(email);
                submitProfile.setFirstName(firstName);
                submitProfile.setLastName(lastName);
                submitProfile.setPhone(phone);
                submitProfile.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                submitProfile.setAltPhone(altPhone);
                // The same creditCard object is reused, so the card details copied during
                // submitRegistration are sent again with the code.
                submitProfile.setPaymentMethod(creditCard);
                submitProfile.setPassword(password);
                submitProfile.setPlatform(4);
                submitProfile.setDeviceId(deviceId);
                submitProfile.setAppVersion(AppUtils.getAppVersion(getActivity()));
                submitProfile.setVerificationCode(verificationCode);

                requestManager.loginAsNewUserCheckProfile(getActivity(), profileCallback, submitProfile);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.setView(input);
        // The message names the address typed in the registration form, not the email field on the
        // login tab.
        alertDialog.setMessage("Your identity has not been verified with this device. \n\nA verification code has been emailed to " + regEmailField.getText().toString());

        TextView titleView = new TextView(getActivity());
        titleView.setText("Verification Code");
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));

        alertDialog.setCustomTitle(titleView);

        alertDialog.show();

        // The message view is only looked up after show(), because the dialog builds its content
        // view when it is shown.
        TextView alertMsg = (TextView) alertDialog.findViewById(android.R.id.message);

        alertMsg.setGravity(Gravity.CENTER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. rootView is kept so the views below can be looked up, and it is
        // returned at the end.
        rootView = (RelativeLayout) inflater.inflate(R.layout.login, null);

        // Hides the soft keyboard whenever the user touches outside an input on this screen.
        AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());

        settings = RideCache.getInstance(getActivity());
        passcodeField = (EditText) rootView.findViewById(R.id.etPasscodeUser);
        emailField = (EditText) rootView.findViewById(R.id.etEmailUser);
        passwordField = (EditText) rootView.findViewById(R.id.etPasswordUser);
        versionText = (TextView) rootView.findViewById(R.id.tvVersionApp);

        expDateLayout = (LinearLayout) rootView.findViewById(R.id.llExpDate);
        expDateLayout.setOnClickListener(expDateClickListener);

        // Logs in automatically once the passcode reaches exactly 4 characters: typing "1234"
        // sends a request on the fourth key. A fifth character does not resend, but deleting back
        // to four characters does. The request and PIN storage match the Login button's passcode
        // path.
        passcodeField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String enteredText = s.toString();

                if (enteredText.length() == 4) {
                    LoginRequest request = new LoginRequest();

                    request.setAuthCode("YOUR_AUTH_CODE");
                    request.setPlatform(4);
                    request.setDeviceId(deviceId);
                    request.setPasscode(s.toString());
                    request.setAppVersion(AppUtils.getAppVersion(getActivity()));
                    request.setProviderId(getResources().getString(R.string.PROVIDER_ID));

                    getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PIN", s.toString()).commit();

                    requestManager.loginWithDeviceIdCheckProfile(getActivity(), requestCallback, request);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        passcodeField.requestFocus();

        forgotPasswordButton = (Button) rootView.findViewById(R.id.btnForgotPassword);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        loginButton = (Button) rootView.findViewById(R.id.btnLogin);
        withDeviceButton = (Button) rootView.findViewById(R.id.btnWithDevice);
        withEmailButton = (Button) rootView.findViewById(R.id.btnWithEmail);
        newUserButton = (Button) rootView.findViewById(R.id.btnNewUser);

        withDeviceButton.setOnClickListener(switchTabListener);
        withEmailButton.setOnClickListener(switchTabListener);
        newUserButton.setOnClickListener(switchTabListener);

        forgotPasswordButton.setOnClickListener(loginClickListener);
        loginButton.setOnClickListener(loginClickListener);

        emailLoginLayout = (LinearLayout) rootView.findViewById(R.id.llEmailLogin);
        passcodeLoginLayout = (LinearLayout) rootView.findViewById(R.id.llPasscodeLogin);
        creditCardLayout = (LinearLayout) rootView.findViewById(R.id.llNewUserCreditCard);
        newUserLayout = (LinearLayout) rootView.findViewById(R.id.llNewUser);

        registerButton = (Button) rootView.findViewById(R.id.btnRegister);

        // Register goes through onRegisterClicked so the terms gate always runs before
        // submitRegistration.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
            }
        });

        termsLayout = (RelativeLayout) rootView.findViewById(R.id.llTermsAndConditions);

        firstNameField = (EditText) rootView.findViewById(R.id.etFirstNameReg);
        lastNameField = (EditText) rootView.findViewById(R.id.etLastNameReg);
        regEmailField = (EditText) rootView.findViewById(R.id.etEmailUserReg);
        regReEmailField = (EditText) rootView.findViewById(R.id.etReEmailUserReg);
        regPasswordField = (EditText) rootView.findViewById(R.id.etPasswordUserReg);
        regRePasswordField = (EditText) rootView.findViewById(R.id.etRePasswordUserReg);
        regPhoneField = (EditText) rootView.findViewById(R.id.etPhoneReg);
        regAltPhoneField = (EditText) rootView.findViewById(R.id.etAltPhoneReg);

        termsText = (TextView) rootView.findViewById(R.id.tvTermsAndConditions);

        // Opens the terms page to read only; showDialog false means this launch does not ask for
        // acceptance, unlike onRegisterClicked.
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent termsIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);

                termsIntent.putExtra("url", termsUrl);
                termsIntent.putExtra("showDialog", false);

                getActivity().startActivity(termsIntent);
            }
        });

        cardDataField = (EditText) rootView.findViewById(R.id.etCardData);
        amexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);
        mcButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);
        dineButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);
        discButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);
        visaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);
        zipCodeField = (EditText) rootView.findViewById(R.id.etZipCode);

        amexButton.setOnClickListener(cardTypeListener);
        mcButton.setOnClickListener(cardTypeListener);
        dineButton.setOnClickListener(cardTypeListener);
        discButton.setOnClickListener(cardTypeListener);
        visaButton.setOnClickListener(cardTypeListener);

        // Returning false leaves the long press unconsumed, so the field keeps its default
        // long-press behaviour.
        cardDataField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Gaining focus wipes the card field, so every return to it starts a fresh entry. The
        // TextWatcher below then resets cardNumber to empty as well.
        cardDataField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cardDataField.setText("");
                }
            }
        });

        cardDataField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // cardNumber always follows the field's current text. Validation and submission
                // read this copy, so the two never differ.
                cardNumber = cardDataField.getText().toString() ;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // This label is only filled by setExpDateText, and its emptiness is what
        // validateRegistration checks.
        expDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);

        return rootView;
    }

    /**
     * clear() removes every field, including the current time, before the year and month are set.
     * The result is the first day of that month at midnight; for example, month 0 gives January 1
     * of that year. The month is the 0-based Calendar value.
     */
    public GregorianCalendar createDate(int year, int month) {
        GregorianCalendar calendar = new GregorianCalendar();

        calendar.clear();

        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);

        return calendar;
    }

    /**
     * With terms required and not yet accepted, this opens the terms screen with showDialog true
     * and does not submit. The user has to tap Register again after coming back, and onResume
     * updates the terms label in the meantime.
     */
    public void onRegisterClicked() {
        if(termsRequired) {
            if(AppUtils.termsAccepted) {
                submitRegistration();
            } else {
                Intent termsIntent = new Intent(getActivity(), TermsAndConditionsActivity.class);

                termsIntent.putExtra("url", termsUrl);
                termsIntent.putExtra("showDialog", true);

                getActivity().startActivity(termsIntent);
            }
        } else {
            submitRegistration();
        }
    }

    /**
     * Asks for a verification code after a -1200 or -1210 login reply. On OK it resends the
     * original kind of login, chosen by mode, with the current field values plus the code, and the
     * reply returns to requestCallback. Cancel sends nothing.
     */
    protected void showPinDialog(final int mode, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());

        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String verificationCode = input.getText().toString();

                if(mode == modePasscode) {
                    LoginRequest request = new LoginRequest();

                    request.setAuthCode("YOUR_AUTH_CODE");
                    request.setPlatform(4);
                    request.setDeviceId(deviceId);
                    request.setPasscode(passcodeField.getText().toString());
                    request.setAppVersion(AppUtils.getAppVersion(getActivity()));
                    request.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                    request.setVerificationCode(verificationCode);

                    // As on the other passcode paths, the PIN is saved before the retry is sent.
                    getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE).edit().putString("PIN", passcodeField.getText().toString()).commit();

                    requestManager.loginWithDeviceIdCheckProfile(getActivity(),requestCallback, request);

                } else {
                    EmailLoginRequest emailLogin = new EmailLoginRequest();

                    emailLogin.setAuthCode("YOUR_AUTH_CODE");
                    emailLogin.setEmail(emailField.getText().toString());
                    emailLogin.setPassword(passwordField.getText().toString());
                    emailLogin.setPlatform(4);
                    emailLogin.setDeviceId(deviceId);
                    emailLogin.setAppVersion(AppUtils.getAppVersion(getActivity()));
                    emailLogin.setProviderId(getResources().getString(R.string.PROVIDER_ID));
                    emailLogin.setVerificationCode(verificationCode);

                    requestManager.loginWithEmailCheckProfile(getActivity(),requestCallback, emailLogin);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }

        });

        boolean hidePossitive = false;
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(input);
        // The dialog text is chosen in priority order: the server's non-blank message, then a
        // "code emailed" note when the email field is shown and filled, otherwise a
        // device-not-registered notice that cannot be answered with a code.
        if(message != null && (message.trim().length() != 0)) {

            alertDialog.setMessage(message);
        } else {
            if(emailField.isShown() && emailField.getText().toString().trim().length() > 0) {
                alertDialog.setMessage("Your identity has not been verified with this device. \n\nA verification code has been emailed to " + emailField.getText().toString().trim());
            } else {
                alertDialog.setMessage("Device not registered.\nUse 'With Email' instead.");
                // In the device-not-registered case the input and OK button are hidden, and Cancel
                // is relabelled with the dialog_ok string, so the dialog can only be closed.
                input.setVisibility(View.GONE);
                hidePossitive = true;
            }
        }

        TextView titleView = new TextView(getActivity());

        titleView.setText("Verification Code");
        titleView.setPadding(10, 10, 10, 10);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_actionbar_title_textsize));
        alertDialog.setCustomTitle(titleView);

        alertDialog.show();

        // button1 and button2 are the platform ids for the positive and negative buttons. They
        // exist only after show(), which is why resizing happens here.
        Button positiveButton = (Button) alertDialog.findViewById(android.R.id.button1);
        Button negativeButton = (Button) alertDialog.findViewById(android.R.id.button2);

        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));

        if(hidePossitive) {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setText(getResources().getString(R.string.dialog_ok));
        }

        TextView alertMsg = (TextView) alertDialog.findViewById(android.R.id.message);

        alertMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_size_larger));
        alertMsg.setGravity(Gravity.CENTER);
    }

    /**
     * Builds a title-less dialog pinned to the bottom center, with Cancel, Create and Guest
     * buttons bound to the given actions. The new dialog replaces customDialog, which the actions
     * use to close it; an earlier dialog is not dismissed here.
     */
    public void showCustomDialog(Context ctx, String message, View.OnClickListener cancelAction, View.OnClickListener createAction, View.OnClickListener guestAction){
        customDialog = new Dialog(ctx);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.custom_dialog);
        WindowManager.LayoutParams wmlp = customDialog.getWindow().getAttributes();
        // Gravity and offsets are set on the window's attributes before show(). With x and y at 0
        // the dialog sits flush at the bottom edge.
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wmlp.x = 0;
        wmlp.y = 0;
        Button cancelButton  = (Button) customDialog.findViewById(R.id.dialog_btn_cancel);
        Button createButton  = (Button) customDialog.findViewById(R.id.dialog_btn_create);
        Button guestButton   = (Button) customDialog.findViewById(R.id.dialog_btn_guest);
        TextView dialogMessage = (TextView) customDialog.findViewById(R.id.dialog_msg);
        cancelButton.setOnClickListener(cancelAction);
        createButton.setOnClickListener(createAction);
        guestButton.setOnClickListener(guestAction);
        dialogMessage.setText(message);
        customDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tags crash reports with this fragment's TAG as the current screen.
        super.onCreate(savedInstanceState);

        com.crashlytics.android.Crashlytics.setString("Current Fragment", TAG);
    }

    /**
     * Sets the expiry label. A non-empty label is what validateRegistration accepts as a chosen
     * expiry date.
     */
    protected void setExpDateText(String expDateText) {
        this.expDateText.setText(expDateText);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs after onCreateView, so the views already exist. It sets requestManager before
     * requesting the registration requirements, because that call and every listener depend on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        requestManager = RideApiClient.getInstance();
        deviceId = AppUtils.getDeviceUuid(getActivity());
        // The version label is the app version prefixed with "v".
        versionText.setText("v" + AppUtils.getAppVersion(getActivity()) + " (2017-09-01)");
        titleText.setText(R.string.title_town_car);

        // Fetches the registration requirements as soon as the screen appears;
        // requirementsCallback fills in providerType, termsRequired and termsUrl from the reply.
        requestManager.getRegistrationRequirements(getActivity(), "YOUR_AUTH_CODE", getResources().getString(R.string.PROVIDER_ID), requirementsCallback);

        // Stores the package name on AppUtils for code outside this fragment.
        AppUtils.packageName = getActivity().getPackageName();

        // Starts a blank card with id 0, marked as default, with a preset type id but no type
        // name. submitRegistration and the card widgets fill it in later.
        creditCard = new PaymentMethod2();

        creditCard.setPaymentMethodId(0);
        creditCard.setDefault(true);
        creditCard.setCardType(AppUtils.getCardType("AmericanExpress"));
        creditCard.setCardNumber("");
        creditCard.setHolderName("");
        creditCard.setExpYear(0);
        creditCard.setExpMonth(0);
        creditCard.setPostalCode("");
        // The payment method type comes from PaymentHelper, not from a card selection, and the
        // card buttons never change it.
        creditCard.setPaymentMethodType(PaymentHelper.getCreditCardId(getActivity()));

        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based and is passed unchanged to createDate, so the first picker
        // opens on the current month.
        expDate = createDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Handles the expiry picker's buttons. The picker's month is treated as 1-based: 1 is
     * subtracted for createDate, but the value is stored on creditCard unchanged. A year after the
     * current one is accepted with any month.
     */
    @SuppressLint("SimpleDateFormat")
    private android.content.DialogInterface.OnClickListener expDateDialogListener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                int year = expDatePicker.getYear();
                int month = expDatePicker.getMonth();

                if(year > Calendar.getInstance().get(Calendar.YEAR)) {
                    expDate = createDate(year, month - 1);

                    creditCard.setExpMonth(month);
                    creditCard.setExpYear(year);

                    // "MMMM yyyy" formats the full month name in the default locale followed by
                    // the four-digit year, and that text also marks the expiry as chosen.
                    setExpDateText(new SimpleDateFormat("MMMM yyyy").format(expDate.getTime()));
                } else if(month < Calendar.getInstance().get(Calendar.MONTH) + 1) {
                    AppUtils.showMessageDialog(getActivity(), "Edit Payment Method", getString(R.string.invalid_date), null);
                } else {
                    expDate = createDate(year, month - 1);

                    creditCard.setExpMonth(month);
                    creditCard.setExpYear(year);

                    setExpDateText(new SimpleDateFormat("MMMM yyyy").format(expDate.getTime()));
                }
            }

            // Only the negative button closes the picker here; the positive branch leaves closing
            // to the picker itself.
            if(which == DialogInterface.BUTTON_NEGATIVE) {
                if(expDatePicker != null) {
                    expDatePicker.close();
                }
            }
        }
    };

    /**
     * Runs each time the fragment comes back, including after returning from the terms screen, so
     * the label always shows the current AppUtils.termsAccepted value in green or red.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(AppUtils.termsAccepted) {
            termsText.setTextColor(getResources().getColor(R.color.green));
            termsText.setText("Terms & Conditions accepted");
        } else {
            termsText.setTextColor(getResources().getColor(R.color.red));
            termsText.setText("Please accept the Terms & Conditions...");
        }
    }

    /**
     * Hides the keyboard before the activity pauses, so it does not stay open over the next
     * screen.
     */
    @Override
    public void onPause() {
        AppUtils.hideKeyboard(getActivity());

        super.onPause();
    }

    /**
     * Returns the same TAG that onCreate sends to the crash logger.
     */
    @Override
    public String toString() {
        return TAG;
    }
}
