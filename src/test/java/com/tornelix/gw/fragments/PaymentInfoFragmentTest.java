/*
 * Checks that the card editor refuses input it can judge locally, and that a refusal from the
 * service keeps the editor open. It reuses MyPaymentMethodsFragmentTest helpers to open the
 * payment list, start the editor and fill in a card. save clears earlier dialogs, presses Save and
 * returns the message of the single dialog that press produced. The validation test starts from a
 * fully valid card and breaks one field at a time, so each message comes from exactly one check.
 * The last test deletes the card from the list while its editor is open, so the service then
 * refuses the save.
 */
package com.tornelix.gw.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tornelix.companycar.R;
import com.tornelix.gw.RideServiceTestCase;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;

/** The card editor refuses a card it can tell is wrong, and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class PaymentInfoFragmentTest extends RideServiceTestCase {

    /**
     * The add-method menu item starts the editor, and the editor is built from that same started
     * intent.
     */
    private static Activity newCardEditor() throws Exception {
        MyPaymentMethodsActivity screen = MyPaymentMethodsFragmentTest.openList();
        MyPaymentMethodsFragmentTest.menu(screen, R.id.menu_add_payment_method);
        return Robolectric.buildActivity(EditPaymentMethodActivity.class,
                MyPaymentMethodsFragmentTest.startedEditor(screen).intent).setup().get();
    }

    private static String save(Activity editor) {
        // Resetting first means the latest dialog can only be the one this save produced.
        ShadowAlertDialog.reset();
        MyPaymentMethodsFragmentTest.menu(editor, R.id.menu_save);
        // A refusal leaves the editor running. String.valueOf turns a missing message into "null",
        // so the comparison fails rather than throwing.
        assertFalse(editor.isFinishing());
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void badCardNumberHolderOrExpiryIsRefused() throws Exception {
        Activity editor = newCardEditor();
        // Fills a complete valid card, so each change below trips exactly one check.
        MyPaymentMethodsFragmentTest.fillNewVisa(editor, "Ann Cole");
        EditText number = (EditText) editor.findViewById(R.id.etCardData);
        EditText holder = (EditText) editor.findViewById(R.id.etHolderName);

        number.setText("");
        assertEquals(editor.getString(R.string.enter_credit_card_number), save(editor));
        // Each failure leaves its value in place, so the next setText replaces it before the
        // following check.
        number.setText("4012888888881882");
        assertEquals("The Visa number is not valid.", save(editor));
        number.setText("5555555555554444");
        assertEquals("Visa numbers must begin with 4.", save(editor));
        // Switching the card type to Amex re-checks the same 16-digit number against the 15-digit
        // rule.
        tap(editor.findViewById(R.id.btnCardTypeAmex));
        assertEquals("American Express numbers must be 15 digits long.", save(editor));
        tap(editor.findViewById(R.id.btnCardTypeVisa));
        // Visa and a valid number are restored so that the empty holder is the only fault left.
        number.setText("4012888888881881");

        holder.setText("");
        assertEquals(editor.getString(R.string.enter_first_and_last_name), save(editor));
    }

    @Test
    public void missingOrPastExpiryIsRefused() throws Exception {
        Activity editor = newCardEditor();
        tap(editor.findViewById(R.id.btnCardTypeVisa));
        ((EditText) editor.findViewById(R.id.etCardData)).setText("4012888888881881");
        ((EditText) editor.findViewById(R.id.etHolderName)).setText("Ann Cole");
        // Type, number and holder are all set, so the missing expiry is the only fault.
        assertEquals(editor.getString(R.string.enter_date), save(editor));

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so in January the previous month lies in the prior
        // year. The assumption skips the test then.
        assumeTrue(now.get(Calendar.MONTH) > Calendar.JANUARY);
        ShadowAlertDialog.reset();
        MyPaymentMethodsFragmentTest.pickExpiry(editor, now.get(Calendar.MONTH), now.get(Calendar.YEAR)); // last month
        // Picking a past expiry is refused at once by the picker, before any save.
        assertEquals(editor.getString(R.string.invalid_date),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The refused expiry was not kept, so saving still asks for a date.
        assertEquals(editor.getString(R.string.enter_date), save(editor));
    }

    @Test
    public void aSaveTheServiceRefusesKeepsTheEditorOpen() throws Exception {
        MyPaymentMethodsActivity screen = MyPaymentMethodsFragmentTest.openList();
        MyPaymentMethodsFragmentTest.waitForRows(screen, null, 1);
        // Row 0 is the card that exists after the list has loaded one row.
        MyPaymentMethodsFragmentTest.list(screen).performItemClick(null, 0, 0);
        final Activity editor = Robolectric.buildActivity(EditPaymentMethodActivity.class,
                MyPaymentMethodsFragmentTest.startedEditor(screen).intent).setup().get();
        // meanwhile the card is deleted from the list
        MyPaymentMethodsFragmentTest.menu(screen, R.id.menu_delete_payment_method);
        // The delete menu first offers a choice of cards; item 0 is the card being edited. Idling
        // then shows the confirmation, which is accepted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for an empty list ensures the deletion has reached the service before the editor
        // saves.
        MyPaymentMethodsFragmentTest.waitForRows(screen, null, 0);

        // Resetting again means only a dialog from this save can satisfy the wait below.
        ShadowAlertDialog.reset();
        MyPaymentMethodsFragmentTest.menu(editor, R.id.menu_save);
        // The service answers asynchronously and a progress dialog shows first, so the wait skips
        // it.
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        assertEquals("No payment method has this id.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // After the refusal the editor stays open, keeping the user's input.
        assertFalse(editor.isFinishing());
    }
}
