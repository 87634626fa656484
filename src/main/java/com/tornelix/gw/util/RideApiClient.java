/*
 * Runs each remote operation as its own AsyncTask on AsyncTask.THREAD_POOL_EXECUTOR.
 * doInBackground builds the request text with SoapRequestBuilder, passes it through
 * RequestSigner.sign, and gives the signed text to ResponseParser.parse2 with the name of the
 * result element to pick out. onPostExecute then hands the ApiResponse to a ResultCallback on the
 * main thread, usually through a private deliver method that also dismisses the ProgressDialog
 * opened in onPreExecute. The single shared instance keeps a lazily created RideCache that
 * user-info, login and list calls fill when the response code is 999, and login calls chain a
 * session-provider fetch and a user-info fetch before reporting. Two nested tasks reorder the
 * airport list, one by name and one by distance from the device's last known location, into the
 * static lists AppUtils.allAirports and AppUtils.airports.
 */
package com.tornelix.gw.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.tornelix.gw.activity.LoginActivity;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.ActiveRideStatusRequest;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.AirportsListResult;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.BookRideRequest;
import com.tornelix.gw.model.CancelRideRequest;
import com.tornelix.gw.model.ChangeRideRequest;
import com.tornelix.gw.model.DeleteUserLocationRequest;
import com.tornelix.gw.model.DeleteUserPaymentMethodRequest;
import com.tornelix.gw.model.GetLinkedProfileDetailRequest;
import com.tornelix.gw.model.GetRideDetailsRequest;
import com.tornelix.gw.model.GetRidesListRequest;
import com.tornelix.gw.model.GetSessionProviderInfoForTokenResult;
import com.tornelix.gw.model.GetUserInfo2Result;
import com.tornelix.gw.model.GetUserInfoRequest;
import com.tornelix.gw.model.GetVehiclesNearLocationRequest;
import com.tornelix.gw.model.InsertUserPaymentMethodRequest;
import com.tornelix.gw.model.LoginAsNewUserCheckProfileRequest;
import com.tornelix.gw.model.LoginAsNewUserProfileChoiceRequest;
import com.tornelix.gw.model.LoginRequest;
import com.tornelix.gw.model.LoginResponse;
import com.tornelix.gw.model.LoginWithDeviceIdProfileChoiceRequest;
import com.tornelix.gw.model.EmailLoginRequest;
import com.tornelix.gw.model.EmailRegisterRequest;
import com.tornelix.gw.model.MeetPointsListRequest;
import com.tornelix.gw.model.MeetPointsListResult;
import com.tornelix.gw.model.RateRequest;
import com.tornelix.gw.model.RegistrationRequirementsResult;
import com.tornelix.gw.model.RequestRideReceiptRequest;
import com.tornelix.gw.model.ResetUserPasswordRequest;
import com.tornelix.gw.model.RideReviewRequest;
import com.tornelix.gw.model.UpdateUserInfoRequest;
import com.tornelix.gw.model.UpdateUserLocationRequest;
import com.tornelix.gw.model.UpdateUserPasswordRequest;
import com.tornelix.gw.model.UpdateUserPaymentMethodRequest;
import com.tornelix.gw.model.UserInfo;
import com.tornelix.gw.entity.Airport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every public operation returns at once and reports later, either through a ResultCallback or
 * only by writing to RideCache or AppUtils, so callers must not expect any result on return.
 */
public class RideApiClient {

    private final String apiName = "API";
    /**
     * Created eagerly when the class loads, before any Context exists. This is why rideCache
     * starts null and is filled in lazily by the methods that receive a Context.
     */
    private static RideApiClient instance = new RideApiClient();
    /**
     * Taken at field initialisation; fetchSessionProvider and getRegistrationRequirements fetch it
     * again if it is found null, while the other tasks use it as is.
     */
    private RequestSigner requestSigner = RequestSigner.getInstance();
    /**
     * One parser shared by the doInBackground of every task, so several pool threads can call
     * parse2 at the same time.
     */
    private ResponseParser responseParser = ResponseParser.getInstance();
    /**
     * Set on first use by fetchSessionProvider, getUserInfo, updateUserInfo, the login methods or
     * getRegistrationRequirements. getAirports, getAirlines, getMeetPoints and DistanceSortTask
     * read it without that null check, so one of the setting calls must have run first.
     */
    private RideCache rideCache = null;

    /**
     * Private so the eager static instance is the only object, and every task shares its
     * rideCache.
     */
    private RideApiClient() {}

    /**
     * Always the same object, created when the class loads, so fields such as rideCache persist
     * across every caller.
     */
    public static RideApiClient getInstance() {
        return instance;
    }

    /**
     * Runs synchronously on the calling thread, which is why it is only invoked from inside
     * doInBackground of the login tasks and refreshSession. It builds the
     * GetSessionProviderInfoForToken request, signs and parses it, and on code 999 stores the
     * returned AccountData in rideCache. Any other code leaves the cached account as it was, and
     * since nothing is returned the caller never learns which case happened.
     */
    private void fetchSessionProvider(Context context, String apiKey, String sessionToken){
        // The eager singleton had no Context to give RideCache, so the first caller's Context is
        // used here and kept for every later call.
        if (rideCache == null) rideCache = RideCache.getInstance(context);
        if (requestSigner == null) requestSigner = RequestSigner.getInstance();


        final String requestContent = SoapRequestBuilder.buildGetSessionProviderInfoForToken(apiKey, sessionToken);
        final String signedRequest = requestSigner.sign(requestContent);
        ApiResponse getSessionProviderInfoForTokenResult = responseParser.parse2(signedRequest, "GetSessionProviderInfoForTokenResult");
        // The cast below assumes that a 999 response parsed under this element name is a
        // GetSessionProviderInfoForTokenResult; other codes skip the cast.
        if(getSessionProviderInfoForTokenResult.getCode() == 999) {
            AccountData provider = ((GetSessionProviderInfoForTokenResult)getSessionProviderInfoForTokenResult).getAccount();
           rideCache.setAccount(provider);
        }

    }

    /**
     * Fetches the airport list and, on code 999, caches it and starts the name and distance sorts.
     * The sorted output reaches the app only through AppUtils.allAirports and AppUtils.airports;
     * the callback argument is not called anywhere in this method, so callers must read those
     * lists afterwards.
     */
    public void getAirports(final Context context, final AirportsListRequest requestData, final ResultCallback callback) {
        new AsyncTask<AirportsListRequest, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(AirportsListRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetAirportsList(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetAirportsListResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // Runs on the main thread; a response with any other code neither touches the
                // cache nor clears the two AppUtils lists, so earlier sorted lists stay.
                if (result.getCode() == 999) {
                    rideCache.setAirports(((AirportsListResult) result));
                    // The name sort gets its own copy, so the two sorts never touch the same list.
                    final DistanceSortTask sortAll = new DistanceSortTask(context);
                    // executeOnExecutor exists from API 11 (HONEYCOMB); there the two sorts run
                    // side by side on the pool, while older releases fall back to execute().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new NameSortTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<Airport>(((AirportsListResult) result).getAirports()));
                        // The distance sort receives the very list getAirports() returns, and
                        // sortByDistance sorts its argument in place, so the list held by this
                        // result ends up in distance order.
                        sortAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((AirportsListResult) result).getAirports());
                    } else {
                        new NameSortTask().execute(new ArrayList<Airport>(((AirportsListResult) result).getAirports()));
                        sortAll.execute(((AirportsListResult) result).getAirports());
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Fetches the current user's info and stores it in rideCache from the background thread before
     * the callback runs, so the callback can read the cached profile. With displayProgress false
     * no dialog is created and deliver skips the dismiss.
     */
    public void getUserInfo(final Context context, final ResultCallback callback, final GetUserInfoRequest requestData, final boolean displayProgress) {
        new AsyncTask<GetUserInfoRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                if(displayProgress) this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(GetUserInfoRequest... params) {

                // Lazy creation, since this may be the first Context-bearing call after the
                // singleton was built.
                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildGetUserInfo(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                // The cast assumes parse2 returns a GetUserInfo2Result for this element name
                // whatever the response code.
                GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest, "GetUserInfo2Result");
                UserInfo userInfo = result.getUserInfo();
                // Only a non-null UserInfo replaces the cached profile, so a response without user
                // data keeps the previous profile; the code is not checked here, only the payload.
                if (userInfo != null) {
                    rideCache.setUserProfile(userInfo);
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            // Unlike most tasks here, the callback runs before the dialog is dismissed, so a
            // callback that starts a new screen does so while the dialog is still up.
            private void deliver(ApiResponse result) {
                callback.onResult(result);
                if(displayProgress && progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Silent request with no dialog and nothing cached; every response, whatever its code, is
     * passed straight to the callback.
     */
    public void getVehiclesNearLocation(final Context context, final ResultCallback callback, final GetVehiclesNearLocationRequest requestData) {

        new AsyncTask<GetVehiclesNearLocationRequest, Void, ApiResponse>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected ApiResponse doInBackground(GetVehiclesNearLocationRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetVehiclesNearLocation(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetVehiclesNearLocationResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * One insert call whose own response goes to the callback; unlike updateUserPaymentMethod, no
     * follow-up fetch of the full payment-method list is made, so callers refresh it themselves if
     * needed.
     */
    public void insertUserPaymentMethod(final Context context, final ResultCallback callback, final InsertUserPaymentMethodRequest requestData, final String sessionToken, final String account) {
        new AsyncTask<InsertUserPaymentMethodRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(InsertUserPaymentMethodRequest... params) {

                String requestContent = SoapRequestBuilder.buildInsertUserPaymentMethod(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "InsertUserPaymentMethodResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            // The dialog is dismissed before the callback so a callback that shows another dialog
            // or leaves the screen does not find this one still attached.
            private void deliver(ApiResponse result) {
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Asks for a ride receipt and passes back the response parsed under the
     * RequestRideReceipt2Result element.
     */
    public void requestRideReceipt(final Context context, final ResultCallback callback, final RequestRideReceiptRequest requestData) {
        new AsyncTask<RequestRideReceiptRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(RequestRideReceiptRequest... params) {

                String requestContent = SoapRequestBuilder.buildRequestRideReceipt(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "RequestRideReceipt2Result");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }



    /**
     * Sends a password-reset request; nothing is cached and the callback gets the raw response.
     */
    public void resetUserPassword(final Context context, final ResultCallback callback, final ResetUserPasswordRequest requestData) {
        new AsyncTask<ResetUserPasswordRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(ResetUserPasswordRequest... params) {

                String requestContent = SoapRequestBuilder.buildResetUserPassword(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "ResetUserPasswordResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Books a ride and passes the parsed BookRideResult response to the callback; no ride data is
     * written to rideCache here.
     */
    public void bookRide(final Context context, final ResultCallback callback, final BookRideRequest requestData) {
        new AsyncTask<BookRideRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(BookRideRequest... params) {

                String requestContent = SoapRequestBuilder.buildBookRide(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "BookRideResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Submits ride ratings; the response is read from the RideReviewSubmitRatingsResponse element
     * and passed on unchanged.
     */
    public void submitRideRatings(final Context context, final ResultCallback callback, final RideReviewRequest requestData, final String sessionToken, final String account) {
        new AsyncTask<RideReviewRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                // If showing the dialog throws, for example when the Context can no longer host a
                // window, the error is logged and the request still goes out with progressDialog
                // left null, which deliver's null check then tolerates.
                try {
                    this.progressDialog = AppUtils.showProgressDialog(context);
                } catch (Exception e) {
                    AppUtils.logError(e);
                }

            }

            @Override
            protected ApiResponse doInBackground(RideReviewRequest... params) {

                String requestContent = SoapRequestBuilder.buildRideReviewSubmitRatings(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "RideReviewSubmitRatingsResponse");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Sends profile changes and, on code 999, caches the profile the caller sent rather than any
     * profile returned by the server.
     */
    public void updateUserInfo(final Context context, final ResultCallback callback, final UpdateUserInfoRequest requestData) {
        new AsyncTask<UpdateUserInfoRequest, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(UpdateUserInfoRequest... params) {
                // Needed before the success branch below writes the profile.
                if (rideCache == null) rideCache = RideCache.getInstance(context);


                String requestContent = SoapRequestBuilder.buildUpdateUserInfo(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse result = responseParser.parse2(signedRequest, "UpdateUserInfo2Result");
                // The user info from the request is cached only when the update returns status
                // code 999.
                if (result.getCode() == 999) {
                    rideCache.setUserProfile(params[0].getUserCoreInfo());
                }

                return result;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Two calls in sequence on one background thread: the location update, then, only on code 999,
     * a full GetUserLocationsAll fetch for the given account and userId. The callback therefore
     * gets different types: a UpdateUserLocation3Result when the update returns any code other
     * than 999, or the GetUserLocationsAllResult when it returns 999, and callers must check the
     * code or type before casting.
     */
    public void updateUserLocation(final Context context, final ResultCallback callback, final UpdateUserLocationRequest requestData, final String account, final String userId) {
        new AsyncTask<UpdateUserLocationRequest, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(UpdateUserLocationRequest... params) {

                String requestContent = SoapRequestBuilder.buildUpdateUserLocation(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                ApiResponse result = responseParser.parse2(signedRequest, "UpdateUserLocation3Result");

                if (result.getCode() == 999) {


                    // account and userId come from the method's own arguments, not from the
                    // request object, so they must name the same user the update was for.
                    String requestContent2 = SoapRequestBuilder.buildGetUserLocationsAll(account, userId);
                    String signedRequest2 = requestSigner.sign(requestContent2);


                   // The update's response is dropped here; only the list fetch's code reaches the
                   // callback, so a 999 update followed by a failed list fetch reports the
                   // failure.
                   result =  responseParser.parse2(signedRequest2, "GetUserLocationsAllResult");
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Changes the password and passes back the UpdateUserPassword2Result response; no local state
     * changes.
     */
    public void updateUserPassword(final Context context, final ResultCallback callback, final UpdateUserPasswordRequest requestData) {
        new AsyncTask<UpdateUserPasswordRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(UpdateUserPasswordRequest... params) {

                String requestContent = SoapRequestBuilder.buildUpdateUserPassword(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "UpdateUserPassword2Result");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Same two-step shape as updateUserLocation: on code 999 the update's response is replaced by
     * a GetUserPaymentMethodsAll fetch for account and userId, so the callback receives either the
     * failed UpdateUserPaymentMethod2Result or the full list.
     */
    public void updateUserPaymentMethod(final Context context, final ResultCallback callback, final UpdateUserPaymentMethodRequest requestData, final String account, final String userId) {
        new AsyncTask<UpdateUserPaymentMethodRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(UpdateUserPaymentMethodRequest... params) {

                String requestContent = SoapRequestBuilder.buildUpdateUserPaymentMethod(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                ApiResponse result = responseParser.parse2(signedRequest, "UpdateUserPaymentMethod2Result");

                if (result.getCode() == 999) {


                    String requestContent2 = SoapRequestBuilder.buildGetUserPaymentMethodsAll(account, userId);
                    String signedRequest2 = requestSigner.sign(requestContent2);


                    result =  responseParser.parse2(signedRequest2, "GetUserPaymentMethodsAllResult");
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Login chain for a new user: the login call, then on code 999 a session-provider fetch, a
     * user-info fetch with the new session token, the guest flag written to memory and
     * SharedPreferences, and the profile cached. All of it runs on one background thread in that
     * order, so by the time the callback fires the account, profile and guest flag are already in
     * place.
     */
    public void loginAsNewUserCheckProfile(final Context context, final ResultCallback callback, final LoginAsNewUserCheckProfileRequest requestData) {
        new AsyncTask<LoginAsNewUserCheckProfileRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(LoginAsNewUserCheckProfileRequest... params) {
                // rideCache must be set before the success branch writes vehicle types into
                // it.
                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildUserLoginAsNewUserCheckProfile(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse response = responseParser.parse2(signedRequest, "UserLoginAsNewUserCheckProfile2Result");

                // On 999 the response is treated as a LoginResponse, which supplies both the
                // session token and the guest flag used below.
                if (response.getCode() == 999) {
                    // Called directly, not as a separate task, so the account is cached before the
                    // user-info request starts; its outcome is not checked.
                    fetchSessionProvider(context, "YOUR_API_KEY", ((LoginResponse) response).getSessionToken());
                    // A fresh request is built because only the session token from the login
                    // response identifies the new session.
                    GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
                    userInfoRequest.setApiKey("YOUR_API_KEY");
                    userInfoRequest.setSessionToken(((LoginResponse) response).getSessionToken());
                    String requestContent2 = SoapRequestBuilder.buildGetUserInfo(userInfoRequest);
                    String signedRequest2 = requestSigner.sign(requestContent2);
                    GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest2, "GetUserInfo2Result");
                    // AppUtils.loggedInAsGuest is set to the guest flag and then persisted under
                    // "loggedInAsGuest". commit() writes synchronously, which is acceptable here
                    // because this runs off the main thread.
                    AppUtils.loggedInAsGuest = (((LoginResponse) response).isGuest());
                    context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();
                    // The profile comes from the second response and is stored without looking at
                    // that response's code.
                    rideCache.setUserProfile(result.getUserInfo());
                }

                // Returns the login response, not the user-info result, so the callback sees the
                // login's code and session token.
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Same chain as loginAsNewUserCheckProfile after the profile-choice call; only the request
     * builder and the result element name differ, so a change to one chain usually needs the same
     * change in all six login methods.
     */
    public void loginAsNewUserProfileChoice(final Context context, final ResultCallback callback, final LoginAsNewUserProfileChoiceRequest requestData) {
        new AsyncTask<LoginAsNewUserProfileChoiceRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(LoginAsNewUserProfileChoiceRequest... params) {
                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildUserLoginAsNewUserProfileChoice(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse response = responseParser.parse2(signedRequest, "UserLoginAsNewUserProfileChoiceResponse");

                if (response.getCode() == 999) {
                    fetchSessionProvider(context, "YOUR_API_KEY", ((LoginResponse) response).getSessionToken());
                    GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
                    userInfoRequest.setApiKey("YOUR_API_KEY");
                    userInfoRequest.setSessionToken(((LoginResponse) response).getSessionToken());
                    String requestContent2 = SoapRequestBuilder.buildGetUserInfo(userInfoRequest);
                    String signedRequest2 = requestSigner.sign(requestContent2);
                    GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest2, "GetUserInfo2Result");
                    AppUtils.loggedInAsGuest = (((LoginResponse) response).isGuest());
                    context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();
                    rideCache.setUserProfile(result.getUserInfo());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Device-id login using the same follow-up chain: session provider, user info, guest flag
     * persisted under "loggedInAsGuest" in "PREFS_FILE", then the cached profile.
     */
    public void loginWithDeviceIdCheckProfile(final Context context, final ResultCallback callback, final LoginRequest requestData) {
        new AsyncTask<LoginRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(LoginRequest... params) {

                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildUserLoginWithDeviceIdCheckProfile(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse response = responseParser.parse2(signedRequest, "UserLoginWithDeviceIdCheckProfile2Result");
                if (response.getCode() == 999) {
                    fetchSessionProvider(context, "YOUR_API_KEY", ((LoginResponse) response).getSessionToken());
                    GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
                    userInfoRequest.setApiKey("YOUR_API_KEY");
                    userInfoRequest.setSessionToken(((LoginResponse) response).getSessionToken());
                    String requestContent2 = SoapRequestBuilder.buildGetUserInfo(userInfoRequest);
                    String signedRequest2 = requestSigner.sign(requestContent2);
                    GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest2, "GetUserInfo2Result");
                    AppUtils.loggedInAsGuest = (((LoginResponse) response).isGuest());
                    context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();
                    rideCache.setUserProfile(result.getUserInfo());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Profile-choice step of device-id login; the follow-up chain and returned response match the
     * other login methods.
     */
    public void loginWithDeviceIdProfileChoice(final Context context, final ResultCallback callback, final LoginWithDeviceIdProfileChoiceRequest requestData) {
        new AsyncTask<LoginWithDeviceIdProfileChoiceRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(LoginWithDeviceIdProfileChoiceRequest... params) {

                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildUserLoginWithDeviceIdProfileChoice(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse response = responseParser.parse2(signedRequest, "UserLoginWithDeviceIdProfileChoiceResult");

                if (response.getCode() == 999) {
                    fetchSessionProvider(context, "YOUR_API_KEY", ((LoginResponse) response).getSessionToken());
                    GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
                    userInfoRequest.setApiKey("YOUR_API_KEY");
                    userInfoRequest.setSessionToken(((LoginResponse) response).getSessionToken());
                    String requestContent2 = SoapRequestBuilder.buildGetUserInfo(userInfoRequest);
                    String signedRequest2 = requestSigner.sign(requestContent2);
                    GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest2, "GetUserInfo2Result");
                    AppUtils.loggedInAsGuest = (((LoginResponse) response).isGuest());
                    context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();
                    rideCache.setUserProfile(result.getUserInfo());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }


            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Email-address login with the same follow-up chain; the callback receives the login response.
     */
    public void loginWithEmailCheckProfile(final Context context, final ResultCallback callback, final EmailLoginRequest requestData) {
        new AsyncTask<EmailLoginRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(EmailLoginRequest... params) {

                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildUserLoginWithEmailAddressCheckProfile(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                ApiResponse response = responseParser.parse2(signedRequest, "UserLoginWithEmailAddressCheckProfile2Result");

                if (response.getCode() == 999) {
                    fetchSessionProvider(context, "YOUR_API_KEY", ((LoginResponse) response).getSessionToken());
                    GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
                    userInfoRequest.setApiKey("YOUR_API_KEY");
                    userInfoRequest.setSessionToken(((LoginResponse) response).getSessionToken());
                    String requestContent2 = SoapRequestBuilder.buildGetUserInfo(userInfoRequest);
                    String signedRequest2 = requestSigner.sign(requestContent2);
                    GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest2, "GetUserInfo2Result");
                    AppUtils.loggedInAsGuest = (((LoginResponse) response).isGuest());
                    context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();
                    rideCache.setUserProfile(result.getUserInfo());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            // Dismiss is wrapped in a try so that a failure there, such as the hosting window
            // being gone, is swallowed and the callback below still runs.
            private void deliver(ApiResponse result) {
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                }
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Email profile-choice login; it takes an EmailRegisterRequest, and on code 999 runs the same
     * session, user-info and guest-flag chain as the other logins.
     */
    public void loginWithEmailProfileChoice(final Context context, final ResultCallback callback, final EmailRegisterRequest requestData) {
        new AsyncTask<EmailRegisterRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(EmailRegisterRequest... params) {
                if (rideCache == null) rideCache = RideCache.getInstance(context);

                String requestContent = SoapRequestBuilder.buildUserLoginWithEmailAddressProfileChoice(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse response = responseParser.parse2(signedRequest, "UserLoginWithEmailAddressProfileChoiceResult");

                if (response.getCode() == 999) {
                    fetchSessionProvider(context, "YOUR_API_KEY", ((LoginResponse) response).getSessionToken());
                    GetUserInfoRequest userInfoRequest = new GetUserInfoRequest();
                    userInfoRequest.setApiKey("YOUR_API_KEY");
                    userInfoRequest.setSessionToken(((LoginResponse) response).getSessionToken());
                    String requestContent2 = SoapRequestBuilder.buildGetUserInfo(userInfoRequest);
                    String signedRequest2 = requestSigner.sign(requestContent2);
                    GetUserInfo2Result result = (GetUserInfo2Result) responseParser.parse2(signedRequest2, "GetUserInfo2Result");
                    AppUtils.loggedInAsGuest = (((LoginResponse) response).isGuest());
                    context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE)
                            .edit().putBoolean("loggedInAsGuest", AppUtils.loggedInAsGuest).commit();
                    rideCache.setUserProfile(result.getUserInfo());
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Cancels a ride and passes the CancelRideResult response to the callback; nothing is cached.
     */
    public void cancelRide(final Context context, final ResultCallback callback, final CancelRideRequest requestData) {
        new AsyncTask<CancelRideRequest, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(CancelRideRequest... params) {

                String requestContent = SoapRequestBuilder.buildCancelRide(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "CancelRideResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Changes a ride and passes back the ChangeRideResult response unchanged.
     */
    public void changeRide(final Context context, final ResultCallback callback, final ChangeRideRequest requestData) {
        new AsyncTask<ChangeRideRequest, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(ChangeRideRequest... params) {

                String requestContent = SoapRequestBuilder.buildChangeRide(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "ChangeRideResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Same two-step pattern as updateUserLocation: delete, then on code 999 fetch all of the
     * user's locations, so the callback receives either the failed DeleteUserLocation2Result or
     * the refreshed list.
     */
    public void deleteUserLocation(final Context context, final ResultCallback callback, final DeleteUserLocationRequest requestData, final String account, final String userId) {
        new AsyncTask<DeleteUserLocationRequest, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(DeleteUserLocationRequest... params) {

                String requestContent = SoapRequestBuilder.buildDeleteUserLocation(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                ApiResponse result = responseParser.parse2(signedRequest, "DeleteUserLocation2Result");

                if (result.getCode() == 999) {


                    String requestContent2 = SoapRequestBuilder.buildGetUserLocationsAll(account, userId);
                    String signedRequest2 = requestSigner.sign(requestContent2);


                    result =  responseParser.parse2(signedRequest2, "GetUserLocationsAllResult");
                }
                return result;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Single delete call; unlike deleteUserLocation there is no list fetch afterwards, so the
     * callback gets the delete's own response.
     */
    public void deleteUserPaymentMethod(final Context context, final ResultCallback callback, final DeleteUserPaymentMethodRequest requestData, final String sessionToken, final String account) {
        new AsyncTask<DeleteUserPaymentMethodRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(DeleteUserPaymentMethodRequest... params) {

                String requestContent = SoapRequestBuilder.buildDeleteUserPaymentMethod(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "DeleteUserPaymentMethod2Result");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Reads the active ride's status, with the dialog optional so repeated calls can run without
     * blocking the screen; each run also writes an error-level log line tagged
     * GetActiveRideStatus.
     */
    public void getActiveRideStatus(final Context context, final ResultCallback callback, final ActiveRideStatusRequest requestData, final boolean displayProgress) {
        new AsyncTask<ActiveRideStatusRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                if (displayProgress) this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(ActiveRideStatusRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetActiveRideStatus(params[0]);
                String signedRequest = requestSigner.sign(requestContent);
                Log.e("GetActiveRideStatus", "Running");
                return responseParser.parse2(signedRequest, "GetActiveRideStatusResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (displayProgress && progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Fetches linked-profile details and passes back the response read from the
     * GetLinkedProfileDetailResponse element.
     */
    public void getLinkedProfileDetail(final Context context, final ResultCallback callback, final GetLinkedProfileDetailRequest requestData) {
        new AsyncTask<GetLinkedProfileDetailRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(GetLinkedProfileDetailRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetLinkedProfileDetail(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetLinkedProfileDetailResponse");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Requests a rate for the given RateRequest and passes the GetRateResult response straight to
     * the callback.
     */
    public void getRate(final Context context, final ResultCallback callback, final RateRequest requestData) {
        new AsyncTask<RateRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(RateRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetRate(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetRateResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Fetches one ride's details; the response is neither cached nor changed.
     */
    public void getRideDetails(final Context context, final ResultCallback callback, final GetRideDetailsRequest requestData) {
        new AsyncTask<GetRideDetailsRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(GetRideDetailsRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetRideDetails(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetRideDetailsResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * Lists rides; displayProgress false suppresses the dialog, and deliver's own displayProgress
     * check then skips the dismiss.
     */
    public void getRidesList(final Context context, final ResultCallback callback, final GetRidesListRequest requestData, final boolean displayProgress) {
        new AsyncTask<GetRidesListRequest, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                if (displayProgress) progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(GetRidesListRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetRidesList(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetRidesListResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (displayProgress && progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }


    /**
     * account and userId are passed as varargs, so params[0] is account and params[1] is userId;
     * buildUserLogout reads them in that order. No cache or SharedPreferences entry is cleared
     * here; DistanceSortTask's sessionExpiredCallback does that after this returns.
     */
    public void logout(final Context context, final ResultCallback callback, final String account, final String userId) {
        new AsyncTask<String, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(String... params) {

                String requestContent = SoapRequestBuilder.buildUserLogout(params[0], params[1]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "UserLogoutResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, userId);
    }

    /**
     * Three varargs in fixed order, account, userId, fieldType, read as params[0] to params[2] by
     * the builder call below.
     */
    public void getUserRideFieldPickList(final Context context, final ResultCallback callback, final String account, final String userId, final String fieldType) {
        new AsyncTask<String, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(String... params) {

                String requestContent = SoapRequestBuilder.buildGetUserRideFieldPickList(params[0], params[1], params[2]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetUserRideFieldPickList2Result");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, userId, fieldType);
    }


    /**
     * Reads all of the user's payment methods; the same request is the second step of
     * updateUserPaymentMethod, so both deliver the same result type on success.
     */
    public void getUserPaymentMethods(final Context context, final ResultCallback callback, final String account, final String userId, final boolean displayProgress) {
        new AsyncTask<String, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                if (displayProgress) this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(String... params) {

                String requestContent = SoapRequestBuilder.buildGetUserPaymentMethodsAll(params[0], params[1]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetUserPaymentMethodsAllResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (displayProgress && progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, userId);
    }

    /**
     * Background-only refresh of the cached account for a session token; there is no callback, so
     * the only effect is the rideCache write inside fetchSessionProvider on code 999.
     */
    public void refreshSession(final Context context, final String account, final String sessionToken) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // The account argument is passed in fetchSessionProvider's apiKey position.
                RideApiClient.this.fetchSessionProvider(context, account, sessionToken);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                deliver(result);
            }

            // Calls AsyncTask's own onPostExecute, which does nothing, so this task ends without
            // any main-thread work.
            private void deliver(Void result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fire-and-forget. The result is cached from the background thread, and only when the status
     * code is 999. Expects rideCache to have been set by an earlier call.
     */
    public void getAirlines(final Context context, final String account, final String userId, final AirlinesListRequest requestData) {
        // The cache write below happens on the background thread, unlike getMeetPoints, which
        // writes in onPostExecute.
        new AsyncTask<AirlinesListRequest, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(AirlinesListRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetAirlinesList(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                ApiResponse result = responseParser.parse2(signedRequest, "GetAirlinesListResult");
                if (result.getCode() == 999) {
                    rideCache.setAirlines((AirlinesListResult) result);
                }
                return result;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * The meet-point list is cached in onPostExecute only on status code 999, so a failed
     * response keeps earlier data.
     */
    public void getMeetPoints(final Context context, final String account, final String userId, final MeetPointsListRequest requestData) {
        // Fetches meet points with no dialog and no callback; callers read the result from
        // rideCache afterwards.
        new AsyncTask<MeetPointsListRequest, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(MeetPointsListRequest... params) {

                String requestContent = SoapRequestBuilder.buildGetMeetPointsList(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetMeetPointsListResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                if (result.getCode() == 999) {
                    rideCache.setMeetPoints((MeetPointsListResult) result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }

    /**
     * Runs with no varargs; account and userId are taken from the enclosing method's arguments. On
     * code 999 the verification option is stored in AppUtils before the callback runs, so the
     * callback can read it.
     */
    public void getRegistrationRequirements(final Context context, final String account, final String userId, final ResultCallback callback) {
        new AsyncTask<String, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;
            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(String... params) {
                // This can be the first call to touch the cache, so it is created here with the
                // given Context.
                if (rideCache == null) rideCache = RideCache.getInstance(context);
                if (requestSigner == null) requestSigner = RequestSigner.getInstance();

                String requestContent = SoapRequestBuilder.buildGetRegistrationRequirements(account, userId);
                String signedRequest = requestSigner.sign(requestContent);

                ApiResponse getRegistrationRequirementsResult = responseParser.parse2(signedRequest, "GetRegistrationRequirementsResult");
                // AppUtils.userVerificationOption is replaced only on status code 999. Otherwise it keeps
                // its previous value.
                if (getRegistrationRequirementsResult.getCode() == 999) {
                    AppUtils.userVerificationOption = ((RegistrationRequirementsResult)getRegistrationRequirementsResult).getUserVerificationOption();
                }
                return getRegistrationRequirementsResult;
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {

                // A failing dismiss is swallowed, as in loginWithEmailCheckProfile, so the
                // callback is always reached.
                try {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {

                }
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches all saved locations for account and userId; the same request is the follow-up step
     * of updateUserLocation and deleteUserLocation.
     */
    public void getUserLocationsAll(final Context context, final ResultCallback callback, final String account, final String userId) {
        new AsyncTask<String, Void, ApiResponse>() {

            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(String... params) {

                String requestContent = SoapRequestBuilder.buildGetUserLocationsAll(params[0], params[1]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "GetUserLocationsAllResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account, userId);
    }


    /**
     * Sends the same ChangeRide request and reads the same ChangeRideResult element as changeRide,
     * then delivers that single response.
     */
    public void changeRideAndRefresh(final Context context, final ResultCallback callback, final ChangeRideRequest requestData) {
        new AsyncTask<ChangeRideRequest, Void, ApiResponse>() {
            private ProgressDialog progressDialog = null;


            @Override
            protected void onPreExecute() {
                this.progressDialog = AppUtils.showProgressDialog(context);
            }

            @Override
            protected ApiResponse doInBackground(ChangeRideRequest... params) {

                String requestContent = SoapRequestBuilder.buildChangeRide(params[0]);
                String signedRequest = requestSigner.sign(requestContent);

                return responseParser.parse2(signedRequest, "ChangeRideResult");
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                deliver(result);
            }

            private void deliver(ApiResponse result) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                callback.onResult(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestData);
    }



    /**
     * Rebuilds AppUtils.allAirports: onPreExecute clears it on the main thread, doInBackground
     * sorts the passed list in place by name, and onPostExecute appends the result. Because
     * clearing and appending both run on the main thread, readers never see a half-filled list,
     * only an empty one while the sort runs.
     */
    public class NameSortTask extends AsyncTask<List<Airport>, Void, List<Airport>> {


        @Override
        protected List<Airport> doInBackground(List<Airport>... params) {
            return sortByName(params);
        }

        @Override
        public void onPostExecute(List<Airport> airports) {
            storeSorted(airports);
        }

        @Override
        protected void onPreExecute() {
            AppUtils.allAirports.clear();
        }


        /**
         * Sorts params[0] itself rather than a copy, which is why getAirports passes a new
         * ArrayList here.
         */
        protected List<Airport> sortByName(List<Airport>... params) {

            List<Airport> airports = params[0];


            // Case-insensitive name order, for example "boston" sorts before "Chicago" because
            // compareToIgnoreCase compares 'b' with 'c', where a case-sensitive compare would put
            // "Chicago" first.
            Collections.sort(airports, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Airport airport1 = (Airport) o1;
                    Airport airport2 = (Airport) o2;
                    return airport1.getName().compareToIgnoreCase(airport2.getName());
                }
            });

            return airports;

        }

        /**
         * Appends rather than replaces; the clear in onPreExecute is what keeps a second
         * getAirports run from doubling the list.
         */
        public void storeSorted(List<Airport> airports) {
            AppUtils.allAirports.addAll(airports);
        }


    }

    /**
     * Orders airports by straight-line distance from the device and fills AppUtils.airports. If
     * reading the location throws SecurityException, nothing is stored and the user is told to
     * grant permissions and is logged out. Needs a Context that is an Activity, since
     * redirectToLogin casts it.
     */
    public class DistanceSortTask extends AsyncTask<List<Airport>, Void, List<Airport>> {


        private Context context;
        LocationManager locationManager;
        Location myLocation = null;
        List<Address> addresses = null;
        float[] results = new float[3];
        /**
         * Starts true and is cleared only by a SecurityException in sortByDistance; onPostExecute
         * reads it to choose between storing the list and showing the permissions dialog.
         */
        private boolean locationGranted = true;


        /**
         * Handles the logout response started from the permissions dialog: on code 999, and only
         * if a profile is cached, it removes SESSION_TOKEN and PIN from "PREFS_FILE" with two
         * separate commits and goes back to the login screen. Any other code leaves the session
         * and screen as they are.
         */
        private ResultCallback sessionExpiredCallback = new ResultCallback() {
            @Override
            public void onResult(ApiResponse result) {
                if (result.getCode() == 999) {
                    if (!RideApiClient.this.rideCache.getUserProfile().isEmpty()) {
                        SharedPreferences preferences = context.getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
                        preferences.edit().remove("SESSION_TOKEN").commit();
                        preferences.edit().remove("PIN").commit();
                        redirectToLogin();
                    }
                }
            }
        };

        /**
         * The Context is kept for location lookup, SharedPreferences, dialogs and starting
         * LoginActivity, all of which need it later on other threads and callbacks.
         */
        public DistanceSortTask(Context context) {
            this.context = context;
        }


        @Override
        protected List<Airport> doInBackground(List<Airport>... params) {
            return sortByDistance(params);
        }

        @Override
        public void onPostExecute(List<Airport> airports) {
            storeOrPromptPermissions(airports);
        }

        @Override
        protected void onPreExecute() {
            AppUtils.airports.clear();
        }


        /**
         * Tries the last known location from the "fused" provider, then GPS, then network, moving
         * on while the value is null or equals an empty Location. When none yields a location the
         * list comes back in its incoming order with distances untouched.
         */
        protected List<Airport> sortByDistance(List<Airport>... params) {

            List<Airport> airports = params[0];

            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                myLocation = locationManager.getLastKnownLocation("fused");
                if (myLocation == null || myLocation.equals(new Location(""))) {
                    myLocation = new Location("");
                    myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (myLocation == null || myLocation.equals(new Location(""))) {
                    myLocation = new Location("");
                    myLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (myLocation != null && !myLocation.equals(new Location(""))) {

                    // Each airport gets its distance in metres from Location.distanceTo, stored on
                    // the airport so the comparator below only reads a cached float.
                    for (Airport airport : airports) {

                        Location loc = new Location("fused");
                        loc.setLatitude(airport.getCoordinate().getLatitude());
                        loc.setLongitude(airport.getCoordinate().getLongitude());

                        airport.setDistance(myLocation.distanceTo(loc));

                    }
                    // Ascending by distance: airports at 12000 m, 3500 m and 800 m end up as 800,
                    // 3500, 12000.
                    Collections.sort(airports, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            Airport airport1 = (Airport) o1;
                            Airport airport2 = (Airport) o2;
                            return Float.compare(airport1.getDistance(), airport2.getDistance());
                        }
                    });


                }
            } catch (SecurityException e) {
                locationGranted = false;
            }
            return airports;

        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing LoginActivity, then the
         * current Activity is finished; the cast fails if the Context is not an Activity.
         */
        public void redirectToLogin() {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity) context).finish();
        }

        /**
         * With permission the sorted list is appended to AppUtils.airports, which onPreExecute
         * cleared. Without it, the stored session token is read, defaulting to an empty string,
         * and a dialog is shown whose button starts logout with sessionExpiredCallback.
         */
        public void storeOrPromptPermissions(List<Airport> airports) {
            if (locationGranted) {
                AppUtils.airports.addAll(airports);
            } else {
                final String sessionToken = context.getSharedPreferences("PREFS_FILE",
                        Context.MODE_PRIVATE).getString("SESSION_TOKEN", "");
                AppUtils.showMessageDialog(context, "Permissions Error", "Please go to Settings to review and accept the required permissions. Once accepted, please login again.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the outer logout with the constant string in the account position
                        // and the stored session token in the userId position.
                        logout(context, sessionExpiredCallback, "YOUR_API_KEY", sessionToken);
                    }
                });
            }
        }


    }

    /**
     * Called on the main thread from onPostExecute. The concrete ApiResponse type depends on the
     * operation and, for the two-step updates and deletes, on whether the first call returned 999,
     * so implementations check getCode() before casting.
     */
    public interface ResultCallback {
        public void onResult(ApiResponse response);
    }

}
