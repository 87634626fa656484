/*
 * Drives a finished ride from its details screen into the review screen, rates one item of the S1
 * section and submits, then checks that saving with no ride number brings up an error dialog and
 * keeps the screen open. Both tests sign in first. The first test reuses openDetails and
 * COMPLETED_RIDE from RideDetailsFragmentTest, and the second reuses its dialog wait.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.RideDetailsActivity;
import com.tornelix.gw.activity.RideReviewActivity;

/** Reviewing a finished ride: the service's sections, ratings, submit. */
@RunWith(RobolectricTestRunner.class)
public class ReviewRideFragmentTest extends RideServiceTestCase {

    @Test
    public void reviewsAFinishedRide() throws Exception {
        signIn("demo@example.com", "demo1234");
        RideDetailsActivity details = RideDetailsFragmentTest.openDetails(RideDetailsFragmentTest.COMPLETED_RIDE);
        View review = details.findViewById(R.id.btnReviewRide);
        assertEquals(View.VISIBLE, review.getVisibility());
        review.performClick();
        // The click only records the started intent. The intent is then used to build a real
        // RideReviewActivity below, so the review screen gets the same extras the button put in.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(RideReviewActivity.class.getName(), intent.getComponent().getClassName());

        final RideReviewActivity r = Robolectric.buildActivity(RideReviewActivity.class, intent).setup().get();
        assertEquals("Rate your ride", r.getTitle().toString());
        LinearLayout sections = (LinearLayout) r.findViewById(R.id.llMain);
        // Sections are children of llMain and are found by tag, so the S1 list must hold exactly
        // the two items asserted next.
        ListView chauffeur = (ListView) sections.findViewWithTag("S1");
        assertEquals(2, chauffeur.getAdapter().getCount());
        // Passing null as convertView makes the adapter inflate a fresh row, which is then handed
        // back below as a recycled view.
        View row = chauffeur.getAdapter().getView(0, null, chauffeur);
        ((RatingBar) row.findViewById(R.id.rbRatingBar)).setRating(4);
        // the list hands the rated row on to the other item, then back: each shows its own stars
        chauffeur.getAdapter().getView(1, row, chauffeur);
        // Rating 4 was set on item 0's row. Rebinding that row to item 1 must show 0, and
        // rebinding it to item 0 must show 4 again, so the rating is kept per item and not in the
        // view.
        assertEquals(0f, ((RatingBar) row.findViewById(R.id.rbRatingBar)).getRating(), 0f);
        chauffeur.getAdapter().getView(0, row, chauffeur);
        assertEquals(4f, ((RatingBar) row.findViewById(R.id.rbRatingBar)).getRating(), 0f);
        shadowOf(r).clickMenuItem(R.id.menu_save);
        // The save has not finished when clickMenuItem returns, so the test waits for the activity
        // to finish before it reads the toast.
        waitFor("the review to be sent", () -> r.isFinishing());
        assertEquals("Ride Review successfully submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewWithoutRideNumberIsRefused() throws Exception {
        signIn("demo@example.com", "demo1234");
        // An empty Intent carries no RES_NO extra, so the save has no ride number to send.
        RideReviewActivity r = Robolectric.buildActivity(RideReviewActivity.class, new Intent()).setup().get();
        shadowOf(r).clickMenuItem(R.id.menu_save);
        RideDetailsFragmentTest.waitForDialog("No reservation has this number.");
        assertFalse(r.isFinishing());
    }
}
