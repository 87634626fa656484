/*
 * Tests MyPaymentMethodsActivity, reached from Settings, and the EditPaymentMethodActivity it
 * starts for a result, against a demo user who already has one stored Visa card. Rows arrive from
 * asynchronous fetches, so every step that changes the list first remembers the current adapter
 * instance. It then waits for a different adapter holding the expected number of rows, which
 * proves a new fetch happened even when the count does not change. Editor results are delivered
 * back to the list explicitly with receiveResult. openList turns GPS on so add and edit go
 * straight to the editor; one test turns location off to reach the confirmation dialog.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.adapter.PaymentMethodAdapter;

/** Stored payment methods: list, add, edit, make default, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyPaymentMethodsFragmentTest extends RideServiceTestCase {

    /**
     * Read once when the class loads; five years ahead keeps the picked expiry in the future
     * whatever year the tests run. For current year Y, cards expire in June of Y+5.
     */
    static final int FUTURE_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 5;

    /** Signs in as the demo user (one stored Visa card) and opens the list from Settings. */
    static MyPaymentMethodsActivity openList() throws Exception {
        // openFromSettings gives a controller, and setup() brings the list screen to the resumed
        // state.
        MyPaymentMethodsActivity screen = SettingsFragmentTest.openFromSettings(MyPaymentMethodsActivity.class, 3).setup().get();
        // location on, so add and edit go straight to the editor
        LocationManager location = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return screen;
    }

    static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.lvPaymentMethods);
    }

    static PaymentMethodAdapter rows(Activity screen) {
        // The cast assumes an adapter is set; before the first fetch it may be null, which
        // waitForRows guards against.
        return (PaymentMethodAdapter) list(screen).getAdapter();
    }

    /** Waits until the list shows the given number of rows from a fetch that followed the given adapter. */
    static void waitForRows(final Activity screen, final Object before, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The identity test runs first and short-circuits. With before null it waits for
                // any adapter; with an old adapter it waits for a replacement even when the count
                // is unchanged, as when an edit keeps one row.
                return list(screen).getAdapter() != before && rows(screen).getCount() == count;
            }
        });
        settle();
        // Checked again after settle(), so a later second fetch that adds rows again fails here
        // instead of passing unseen.
        assertEquals(count, rows(screen).getCount());
    }

    /** The picture of the row's radio mark. */
    static int radio(Activity screen, int row) {
        // A null convertView makes the adapter inflate a fresh row, so the result reflects current
        // data rather than a recycled view.
        View view = rows(screen).getView(row, null, list(screen));
        // getCreatedFromResId returns the drawable resource the image was loaded from, so it can
        // be compared with R.drawable constants.
        return shadowOf(((ImageView) view.findViewById(R.id.ivRadio)).getDrawable()).getCreatedFromResId();
    }

    static void menu(Activity screen, int id) {
        // Calls the activity's menu handler directly with a fake item, so no options menu has to
        // be inflated or opened.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /** Opens the editor the list started for a result. */
    static ShadowActivity.IntentForResult startedEditor(Activity screen) {
        // Consumes the started-for-result entry; its intent is kept so the result can later be
        // delivered against the same request.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EditPaymentMethodActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Picks month (1-12) and year in the editor's expiry picker. */
    static void pickExpiry(Activity editor, int month, int year) {
        tap(editor.findViewById(R.id.llExpDate));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month - 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog calls its listener through the looper
    }

    /** Fills the new-card editor with a valid Visa card for the given holder. */
    static void fillNewVisa(Activity editor, String holder) {
        tap(editor.findViewById(R.id.btnCardTypeVisa));
        ((EditText) editor.findViewById(R.id.etCardData)).setText("4012888888881881");
        ((EditText) editor.findViewById(R.id.etHolderName)).setText(holder);
        pickExpiry(editor, 6, FUTURE_YEAR);
    }

    /** Saves in the editor and hands its result back to the list, which fetches the list again. */
    static void saveAndReturn(MyPaymentMethodsActivity screen, ShadowActivity.IntentForResult started, final Activity editor)
            throws Exception {
        // The editor finishes only after saving completes, which may happen later, hence the wait.
        menu(editor, R.id.menu_save);
        waitFor("the editor to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The list fetches again only when the result is RESULT_OK and the update_data extra is
        // true.
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("update_data", false));
        // Delivers the editor's own result intent against the original request intent, as the
        // system would when the editor closes.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    static void addVisa(MyPaymentMethodsActivity screen, String holder) throws Exception {
        menu(screen, R.id.menu_add_payment_method);
        ShadowActivity.IntentForResult started = startedEditor(screen);
        assertTrue(started.intent.getBooleanExtra("is_new_payment_method", false));
        Activity editor = Robolectric.buildActivity(EditPaymentMethodActivity.class, started.intent).setup().get();
        fillNewVisa(editor, holder);
        // Captured before saving, so waitForRows accepts only the adapter from the fetch that
        // follows; with one card, count + 1 is 2.
        Object before = list(screen).getAdapter();
        int count = rows(screen).getCount();
        saveAndReturn(screen, started, editor);
        waitForRows(screen, before, count + 1);
    }

    private static MyPaymentMethodsActivity openListed() throws Exception {
        MyPaymentMethodsActivity screen = openList();
        // Passing null as the old adapter accepts the first adapter that shows the demo user's
        // single card.
        waitForRows(screen, null, 1);
        return screen;
    }

    @Test
    public void listsTheStoredCards() throws Exception {
        MyPaymentMethodsActivity screen = openListed();
        View row = rows(screen).getView(0, null, list(screen));
        assertEquals("Credit Card", ((TextView) row.findViewById(R.id.tvPaymentType)).getText().toString());
        // Only the last four digits are shown after the card type.
        assertEquals("Visa ***1111", ((TextView) row.findViewById(R.id.tvPaymentTypeDetails)).getText().toString());
        // The month is shown without a leading zero, matching the "(6/" form expected for a new
        // card.
        assertEquals("(12/2030)", ((TextView) row.findViewById(R.id.tvExpDate)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void addsACardWithoutDoublingTheRows() throws Exception {
        MyPaymentMethodsActivity screen = openListed();
        addVisa(screen, "Ann Cole");
        View row = rows(screen).getView(1, null, list(screen));
        assertEquals("Visa ***1881", ((TextView) row.findViewById(R.id.tvPaymentTypeDetails)).getText().toString());
        assertEquals("(6/" + FUTURE_YEAR + ")", ((TextView) row.findViewById(R.id.tvExpDate)).getText().toString());
    }

    @Test
    public void editsACard() throws Exception {
        MyPaymentMethodsActivity screen = openListed();
        // A click on position 0 with a null view opens the editor for the first card.
        list(screen).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = startedEditor(screen);
        assertFalse(started.intent.getBooleanExtra("is_new_payment_method", true));
        Activity editor = Robolectric.buildActivity(EditPaymentMethodActivity.class, started.intent).setup().get();
        // The editor shows only the masked number, while the intent carries the full number.
        assertEquals(" ***1111", ((EditText) editor.findViewById(R.id.etCardData)).getText().toString());
        assertEquals("Ann Cole", ((EditText) editor.findViewById(R.id.etHolderName)).getText().toString());
        assertTrue(((Switch) editor.findViewById(R.id.switchIsDefault)).isChecked());
        ((EditText) editor.findViewById(R.id.etHolderName)).setText("Ann B Cole");
        ((EditText) editor.findViewById(R.id.etZipCode)).setText("10001");
        Object before = list(screen).getAdapter();
        saveAndReturn(screen, started, editor);
        // The count stays at one, so only the replaced adapter proves the list was fetched again.
        waitForRows(screen, before, 1);

        list(screen).performItemClick(null, 0, 0);
        Intent again = startedEditor(screen).intent;
        // The second click reads extras from the refetched row, which proves the edit was stored.
        assertEquals("Ann B Cole", again.getStringExtra("CREDIT_CARD_HOLDER_NAME"));
        assertEquals("10001", again.getStringExtra("CREDIT_CARD_POSTAL_CODE"));
        assertEquals("4111111111111111", again.getStringExtra("CREDIT_CARD_NUMBER"));
        assertTrue(again.getBooleanExtra("IS_DEFAULT", false));
    }

    @Test
    public void longPressMakesACardTheDefault() throws Exception {
        MyPaymentMethodsActivity screen = openListed();
        addVisa(screen, "Ann Cole");
        assertTrue(rows(screen).getPaymentMethod(0).isDefault());
        assertFalse(rows(screen).getPaymentMethod(1).isDefault());

        Object before = list(screen).getAdapter();
        // Invokes the long-press listener directly for row 1 with id 1.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, 1, 1);
        waitForRows(screen, before, 2);
        assertFalse(rows(screen).getPaymentMethod(0).isDefault());
        assertTrue(rows(screen).getPaymentMethod(1).isDefault());
        assertEquals(R.drawable.radio_not_active, radio(screen, 0));
        assertEquals(R.drawable.radio_active, radio(screen, 1));
        // Changing the default also sets the list's own result to RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void answerAfterTheScreenTurnedLeavesTheListWorking() throws Exception {
        // The controller is kept so the screen can be turned; location is left unset because no
        // editor is opened here.
        final ActivityController<MyPaymentMethodsActivity> screen = SettingsFragmentTest.openFromSettings(MyPaymentMethodsActivity.class, 3).setup();
        waitForRows(screen.get(), null, 1);
        turnBeforeTheAnswers(screen,
                () -> list(screen.get()).getOnItemLongClickListener().onItemLongClick(list(screen.get()), null, 0, 0));
        // Passing null as the old adapter accepts the first adapter with one row, since after the
        // turn screen.get() may be a new instance.
        waitForRows(screen.get(), null, 1);
        // Long-pressing the card that is already the default leaves it the default.
        assertTrue(rows(screen.get()).getPaymentMethod(0).isDefault());
    }

    @Test
    public void deletesACard() throws Exception {
        MyPaymentMethodsActivity screen = openListed();
        menu(screen, R.id.menu_delete_payment_method);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, choice.getListView().getAdapter().getCount());
        assertEquals("Visa ***1111", choice.getListView().getAdapter().getItem(0).toString());
        // Choosing a card in the list dialog opens a confirmation once the looper runs.
        shadowOf(choice).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Captured before confirming, so only the fetch after the delete can satisfy the wait for
        // zero rows.
        Object before = list(screen).getAdapter();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(screen, before, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmpty).getVisibility());
        // With no cards left, the delete item is hidden and the empty-list label shows.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_delete_payment_method).isVisible());

        tap(screen.findViewById(R.id.tvEmpty)); // the empty list offers to add one
        assertTrue(startedEditor(screen).intent.getBooleanExtra("is_new_payment_method", false));
    }

    @Test
    public void withLocationOffAddAsksFirst() throws Exception {
        MyPaymentMethodsActivity screen = openListed();
        LocationManager location = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off, so no location source is enabled when add is tapped.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        menu(screen, R.id.menu_add_payment_method);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.confirm_about_location_settings), String.valueOf(shadowOf(ask).getMessage()));
        // Even when location is declined, the editor still opens for a new card.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedEditor(screen).intent.getBooleanExtra("is_new_payment_method", false));
    }
}
