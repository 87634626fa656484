/*
 * Acts as the home screen: openMenuItem maps the title of the tapped entry to the next screen or
 * action. onCreate loads the account email into the static userEmail and stores the RideCache. It
 * then uses the session token from preferences to fire requests for airports, airlines and meet
 * points, passing null for every callback argument. openMenuItem relies on onCreate having run
 * first, because the Contact Us entry reads that RideCache.
 */
package com.tornelix.gw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornelix.gw.SingleFragmentActivity;
import com.tornelix.gw.fragments.MainMenuFragment;
import com.tornelix.gw.model.AirlinesListRequest;
import com.tornelix.gw.model.AirportsListRequest;
import com.tornelix.gw.model.MeetPointsListRequest;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

public class MainMenuActivity extends SingleFragmentActivity {

    /**
     * Static, so it outlives this instance. onCreate assigns it from
     * RideCache.getAccountEmail().
     */
    static String userEmail = "";
    /**
     * Set in onCreate. Contact Us reads the provider name and reservations phone number from it.
     */
    private RideCache sessionManager = null;

    /*
    Menu selection handler
     */
    public void openMenuItem(int itemIndex) {
        // The switch keys on the title text, not the index, so a title that matches no case does
        // nothing. Renaming a title in MainMenuFragment therefore disables its entry, and
        // itemIndex must be within menuItems.
        switch (MainMenuFragment.menuItems.get(itemIndex).getTitle()) {
            case "New Reservation":
                startActivity(new Intent(this, BookRideActivity.class));
                break;

            case "Active Reservations":
                Intent openActiveOrdersIntent = new Intent(this, MyRidesActivity.class);
                // Both reservation entries open MyRidesActivity and differ only in the int extra
                // tab: 0 here and 1 below.
                openActiveOrdersIntent.putExtra("tab", 0);
                startActivity(openActiveOrdersIntent);
                break;

            case "Past Reservations":
                Intent openOldOrdersIntent = new Intent(this, MyRidesActivity.class);
                openOldOrdersIntent.putExtra("tab", 1);
                startActivity(openOldOrdersIntent);
                break;

            case "Rates":
                startActivity(new Intent(this, MyRateActivity.class));
                break;

            case "Locate My Driver":
                // The driver map opens only when AppUtils.checkPlayServices returns true.
                if (AppUtils.checkPlayServices(this)) {
                    startActivity(new Intent(this, LocateMyDriverOnMapActivity.class));
                }
                break;

            case "Settings":
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case "Company Info":
                startActivity(new Intent(this, CompanyInfoActivity.class));
                break;

            case "Contact Us":
                AppUtils.callContact(this, sessionManager.getProviderName(), sessionManager.getReservationsPhoneNumber());
                break;

            case "Find A Car":
                // As the final case, this needs no break.
                startActivity(new Intent(this, FindACarActivity.class));
        }
    }

    @Override
    protected Fragment createFragment() {
        return new MainMenuFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the other screens here, this calls setHomeButtonEnabled(false) instead of setDisplayHomeAsUpEnabled(true).
        getSupportActionBar().setHomeButtonEnabled(false);
        AppUtils.setActionBarColor(this, getSupportActionBar());

        sessionManager = RideCache.getInstance(this);
        userEmail = sessionManager.getAccountEmail();

        // The airport, airline and meet-point lists the location screens read, for this session.
        String sessionToken = getSharedPreferences("PREFS_FILE", MODE_PRIVATE).getString("SESSION_TOKEN", "");
        AirportsListRequest airportsRequest = new AirportsListRequest();
        airportsRequest.setApiKey("YOUR_API_KEY");
        airportsRequest.setSessionToken(sessionToken);
        // The three requests start one after another without waiting. Their outcomes are not
        // observed here, because every callback slot is null.
        RideApiClient.getInstance().getAirports(this, airportsRequest, null);
        AirlinesListRequest airlinesRequest = new AirlinesListRequest();
        airlinesRequest.setApiKey("YOUR_API_KEY");
        airlinesRequest.setSessionToken(sessionToken);
        RideApiClient.getInstance().getAirlines(this, null, null, airlinesRequest);
        MeetPointsListRequest meetPointsRequest = new MeetPointsListRequest();
        meetPointsRequest.setApiKey("YOUR_API_KEY");
        meetPointsRequest.setSessionToken(sessionToken);
        RideApiClient.getInstance().getMeetPoints(this, null, null, meetPointsRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
