/*
 * Lets the user pick a payment method type and, for credit cards, edit the card fields, then sends
 * the result back to the launching activity. onActivityCreated builds the type lists from
 * AppUtils.settings or the session cache, fills paymentMethod from the launching intent's extras,
 * and fills the form from paymentMethod. That single paymentMethod object is then changed by the
 * type dialog, the saved-methods list, the card type buttons and the expiry picker.
 * onOptionsItemSelected copies the text fields into paymentMethod on Done and returns it. Saved
 * methods come either from the linked profile's settings or from the server through
 * paymentServiceCallback; both paths end in showPaymentMethodDialog.
 */
package com.tornelix.gw.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.PaymentInfoActivity;
import com.tornelix.gw.adapter.PaymentMethodAdapter;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.components.DateTimePickerDialog;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.EmptyRideInfo;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.model.PaymentMethodsResponse;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Screen for choosing a payment method and, for credit cards, editing the number, holder, expiry
 * and postal code. The Done item returns the result through setResult.
 */
@SuppressLint("SimpleDateFormat")
public class PaymentInfoFragment2 extends Fragment {

    //	********** CONSTANTS **********
    private final String tag = "PaymentInfoFragment";

    //	********** FIELDS **********
    private View rootView = null;
    private TextView paymentMethodText = null;
    private EditText cardNumberEdit = null;
    private EditText holderNameEdit = null;
    private TextView expDateText = null;
    /**
     * Always set in onActivityCreated, either to the stored expiry or to the current month. Each
     * open of the picker starts from it.
     */
    private GregorianCalendar expDate = null;
    private RideApiClient paymentService = null;
    private RideCache userSession = null;
    /**
     * Read from PREFS_FILE in onActivityCreated; it is empty when that entry is not stored. It is
     * sent with every server request for saved methods.
     */
    private String sessionToken = null;
    private LinearLayout creditCardLayout = null;
    private LinearLayout expDateLayout = null;
    private LinearLayout paymentMethodLayout = null;
    private DateTimePickerDialog expDateDialog = null;
    /**
     * The method being edited, created in onActivityCreated. Every dialog, button and menu handler
     * reads and writes this same object.
     */
    private PaymentMethod2 paymentMethod = null;
    /**
     * Mirrors whether the card section is visible. It is changed only through
     * setCreditCardVisible.
     */
    private boolean creditCardVisible = false;
    /**
     * Sized to all saved types but filled only up to enabledCount. The later slots stay null.
     */
    private String[] enabledMethodNames = null;
    /**
     * Holds one type id per saved method, enabled or not, in savedMethods order. The type dialog
     * takes its preselected index from here.
     */
    private int[] paymentMethodIds = null;
    /**
     * Holds each saved type's requiresCardDetails result, at the same index as savedMethods.
     */
    private boolean[] defaultFlags = null;
    /**
     * Counted up once in onActivityCreated. A value of exactly 1 turns off the type dialog and
     * fixes the label.
     */
    private int enabledCount = 0;
    private ArrayList<PaymentMethod> savedMethods = null;
    /**
     * Rebuilt by each showPaymentMethodDialog, with one entry per element of paymentMethods in the
     * same order.
     */
    private List<String> methodLabels = new ArrayList<String>();
    private ArrayList<Integer> methodIds = new ArrayList<Integer>();
    /**
     * Holds the entries behind the saved-methods dialog. The dialog's which index reads from here,
     * so this list must keep the order the adapter was given.
     */
    private List<PaymentMethod2> paymentMethods = null;
    private PaymentMethodAdapter methodAdapter = null;
    private Button cardTypeAmexButton = null;
    private Button cardTypeMcButton = null;
    private Button cardTypeDineButton = null;
    private Button cardTypeDiscButton = null;
    private Button cardTypeVisaButton = null;
    private Button myPaymentMethodsButton = null;
    /**
     * Holds the unmasked card number. After a fill, cardNumberEdit shows only the masked form, so
     * Done sends this field rather than the edit's text.
     */
    private String cardNumber = "";
    private MenuItem doneMenuItem = null;
    private EditText zipCodeEdit = null;
    /**
     * Hidden when only one type is enabled, because the row can't be tapped then.
     */
    private ImageView tickIcon;

    //	********** LISTENER OBJECTS **********
    private View.OnClickListener cardTypeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each card-type button's tag must be an integer string, or parseInt throws
            // NumberFormatException.
            int type = Integer.parseInt(v.getTag().toString());
            // setCardType also stores the card type in paymentMethod, so the next
            // isCreditCardValid checks the number against the newly chosen type.
            setCardType(type);

        }

    };

    //	********** INTERFACES **********
    public interface PaymentSelectListener {
        void onPaymentSelected(
                int paymentMethodType,
                int paymentMethodId,
                int cardType,
                boolean defaultCard,
                String cardNumber,
                String holderName,
                int expMonth,
                int expYear,
                String zipCode);
    }

    //	********** DEFINE CLICK LISTENER METHODS **********
    private View.OnClickListener paymentMethodClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // With exactly one enabled type, a tap on the row does nothing because there is
            // nothing to choose.
            if (enabledCount != 1) {

                // The listener goes in through the constructor. A dialog re-created after a
                // rotation gets it back in onActivityCreated, by the tag used in show below.
                PaymentMethodDialogFragment paymentDialog = new PaymentMethodDialogFragment(paymentMethodSelectedListener);

                Bundle arguments = new Bundle();

                int itemSelectIndex = 0;

                // Preselects the entry whose type matches the current method. If none matches, the
                // first entry (index 0) stays selected.
                for (int i = 0; i < paymentMethodIds.length; i++) {

                    if (paymentMethod.getPaymentMethodType() == paymentMethodIds[i]) {

                        itemSelectIndex = i;
                        break;

                    }

                }

                // The index is a position in paymentMethodIds, which follows savedMethods order.
                arguments.putInt("position", itemSelectIndex);

                paymentDialog.setArguments(arguments);
                paymentDialog.show(getActivity().getSupportFragmentManager(), "dialog_payment_method");
            }

        }

    };

    private View.OnClickListener myPaymentMethodsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {

                // The list and adapter are rebuilt on every click, so earlier results never pile
                // up.
                paymentMethods = new ArrayList<PaymentMethod2>();

                methodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);

                // With no linked profile the list comes from the server and reaches
                // showPaymentMethodDialog through paymentServiceCallback. Otherwise it is read
                // from AppUtils.settings at once and the dialog opens immediately.
                if (AppUtils.selectedLinkedProfile == null || AppUtils.selectedLinkedProfile == new EmptyRideInfo()) {

                    paymentService.getUserPaymentMethods(
                            getActivity(),
                            paymentServiceCallback,
                            "YOUR_PARTNER_KEY",
                            sessionToken, true);

                } else {

                    // An empty profile list only shows a message. Unlike the server path, no
                    // add-method prompt is offered here.
                    if (AppUtils.settings.getUserPaymentMethods().size() > 0) {

                        paymentMethods.addAll(AppUtils.settings.getUserPaymentMethods());
                        showPaymentMethodDialog();

                    } else {
                        AppUtils.showMessageDialog(getActivity(),
                                getActivity().getTitle().toString(),
                                "No Payment Methods",
                                null);
                    }

                }

            } catch (NullPointerException npe) {

                // A NullPointerException while reading the profile or its settings falls back to
                // the same server request as the no-profile path.
                paymentService.getUserPaymentMethods(
                        getActivity(),
                        paymentServiceCallback,
                        "YOUR_PARTNER_KEY",
                        sessionToken, true);

            }
        }

    };

    private View.OnClickListener expDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Each open builds a new dialog from expDate, so the picker starts on the last
            // accepted date or on the current month.
            expDateDialog = createExpDateDialog(expDate);
            expDateDialog.open();

        }

    };

    //	********** EXPIRATION DATE DIALOG LISTENER **********
    private DialogInterface.OnClickListener expDateDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int action) {

            // The picker's month is one-based here: it is stored as-is in expMonth and passed to
            // buildCalendar minus one.
            if (action == DialogInterface.BUTTON_POSITIVE) {
                int year = expDateDialog.getYear();
                int month = expDateDialog.getMonth();

                // Any later year is accepted without a month check.
                if (year > Calendar.getInstance().get(Calendar.YEAR)) {

                    // A year after the current one is stored together with whatever month was
                    // picked.
                    expDate = buildCalendar(year, month - 1);
                    paymentMethod.setExpMonth(month);
                    paymentMethod.setExpYear(year);
                    // The MMMMMM pattern gives the full month name, followed by the four-digit
                    // year.
                    setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expDate.getTime()));

                } else {

                    // Otherwise the month must not be before the current month. Calendar.MONTH is
                    // zero-based, hence the + 1.
                    if (month < Calendar.getInstance().get(Calendar.MONTH) + 1) {
                        // Example: in May, Calendar.MONTH is 4, so picking month 3 gives 3 < 5 and
                        // this message, while picking 5 passes. A refused date leaves expDate,
                        // paymentMethod and the label unchanged.
                        AppUtils.showMessageDialog(getActivity(),
                                "Payment Info",
                                getString(R.string.invalid_date),
                                null);

                    } else {
                        expDate = buildCalendar(year, month - 1);
                        paymentMethod.setExpMonth(month);
                        paymentMethod.setExpYear(year);
                        setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expDate.getTime()));
                    }

                }
            }

            // Negative closes the picker without touching expDate or paymentMethod.
            if (action == DialogInterface.BUTTON_NEGATIVE) {

                if (expDateDialog != null) {
                    expDateDialog.close();
                }
            }
        }
    };

    private PaymentMethodDialogFragment.OnPaymentMethodChosenListener paymentMethodSelectedListener = new PaymentMethodDialogFragment.OnPaymentMethodChosenListener() {

        @Override
        public void onPaymentMethodChosen(int methodType, int methodId, String methodName, boolean isCreditCard) {

            // Only the id, the type and the label change. Card fields already in paymentMethod are
            // kept, and they show again when the new type is a credit card.
            paymentMethod.setPaymentMethodId(methodId);
            paymentMethod.setPaymentMethodType(methodType);
            paymentMethodText.setText(methodName);

            // This also sets the flag that isCreditCardValid checks, so choosing a non-card type
            // leaves no card check to run.
            setCreditCardVisible(isCreditCard);
        }

    };

    //	********** BUILD EXPIRATION DATE **********
    public GregorianCalendar buildCalendar(int year, int month) {

        // month is zero-based Calendar.MONTH, so callers pass expMonth - 1; expMonth 3 becomes
        // index 2 (March). clear() drops the current time, so the result is the first day of that
        // month at midnight.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        return calendar;

    }

    //	********** DEFINE NETWORK LISTENER OBJECTS **********
    private RideApiClient.ResultCallback paymentServiceCallback = new RideApiClient.ResultCallback() {

        @Override
        public void onResult(ApiResponse response) {

            // Nothing is shown unless getActivity() returns non-null when the result arrives.
            if (getActivity() != null) {

                // 999 marks a successful payment methods response
                if (response.getCode() == 999) {

                    // Only a PaymentMethodsResponse carries a list. Its branch builds a new list
                    // and adapter, so a second reply replaces the first instead of adding to it.
                    if (response instanceof PaymentMethodsResponse) {

                        paymentMethods = new ArrayList<PaymentMethod2>();

                        methodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);

                        PaymentMethodsResponse methodsResp = (PaymentMethodsResponse) response;

                        if (methodsResp.getPaymentMethods().size() > 0) {
                            paymentMethods.addAll(methodsResp.getPaymentMethods());
                            showPaymentMethodDialog();

                        } else {
                            // An empty list offers to add a method. The listener opens
                            // EditPaymentMethodActivity, and its result comes back through
                            // activityResultListener.
                            AppUtils.showAddFavoriteDialog(getActivity(),
                                    "No Payment Methods",
                                    null,
                                    addPaymentMethodListener);

                        }

                    } else {

                        // A successful response of another type still opens the selector, with one
                        // empty card as its only entry.
                        PaymentMethod2 emptyCard = AppUtils.createEmptyCard();
                        // paymentMethods and methodAdapter here are the ones the click handler
                        // created just before the request, so the empty card becomes their only
                        // entry.
                        paymentMethods.add(emptyCard);
                        showPaymentMethodDialog();

                    }

                } else {

                    // An error shows the same add-method prompt whether or not a message came with
                    // it.
                    if (response.getMessage() != null && response.getMessage().trim().length() != 0) {
                        AppUtils.showAddFavoriteDialog(getActivity(),
                                "No Payment Methods",
                                null,
                                addPaymentMethodListener);

                    } else {
                        AppUtils.showAddFavoriteDialog(getActivity(),
                                "No Payment Methods",
                                null,
                                addPaymentMethodListener);

                    }

                }

            }

        }

    };

    private DialogInterface.OnClickListener addPaymentMethodListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int id) {

            // Started from the host activity, so the result reaches PaymentInfoActivity and, from
            // there, activityResultListener.
            Intent intent = new Intent(getActivity(), EditPaymentMethodActivity.class);
            intent.putExtra("is_new_payment_method", true);
            // Request code 1; the result comes back through activityResultListener.
            getActivity().startActivityForResult(intent, 1);

        }

    };
    private PaymentInfoActivity.ResultListener activityResultListener = new PaymentInfoActivity.ResultListener() {

        @Override
        public void onResult(int requestCode, int resultCode, Intent data) {

            // A successful result from any request runs the Done handling, as if the menu item had
            // been tapped. This needs the menu to exist, since doneMenuItem is set only in onCreateOptionsMenu(Menu,
            // MenuInflater).
            if (resultCode == Activity.RESULT_OK && doneMenuItem != null) {
                // Done reads the form as it stands, so the returned intent data is not applied
                // first. A credit-card label still has to pass isCreditCardValid before anything
                // is sent back.
                onOptionsItemSelected(doneMenuItem);
            }

        }

    };

    //	********** PAYMENT METHOD DIALOG **********
    protected void showPaymentMethodDialog() {

        // Clears the adapter and both lists before refilling, so repeated opens don't show entries
        // twice.
        methodAdapter.clear();
        methodLabels.clear();
        methodIds.clear();

        for (int i = 0; i < paymentMethods.size(); i++) {

            if (paymentMethods.get(i).getPaymentMethodType() == PaymentHelper.getCreditCardId(getActivity())) {
                // A credit card is labelled with its type name and number on two lines; other
                // methods are labelled by name.
                methodLabels.add(AppUtils.cardTypeName(paymentMethods.get(i).getCardType()) + "\n" + paymentMethods.get(i).getCardNumber());

            } else {

                methodLabels.add(PaymentHelper.getPaymentNameById(getActivity(),
                        paymentMethods.get(i).getPaymentMethodType()));

            }

            // methodIds keeps the payment method id, not the type, at the same index as its label.
            methodIds.add(paymentMethods.get(i).getPaymentMethodId());

        }

        // The adapter gets the same entries in the same order, so the dialog's which index points
        // straight into paymentMethods.
        for (PaymentMethod2 method : paymentMethods) {
            methodAdapter.addPaymentMethod(method);
        }

        String cancel = getString(R.string.dialog_cancel);
        Spannable spanCancel = SpannableString.valueOf(cancel);

        // A StyleSpan from 0 to the string's length makes the whole Cancel label bold.
        spanCancel.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, cancel.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_payment_method));
        // The neutral button only closes the dialog and changes nothing in paymentMethod.
        builder.setNeutralButton(spanCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setAdapter(methodAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Copies every field of the chosen entry into the edited paymentMethod rather than
                // replacing it, so the object the rest of the screen holds stays the same.
                paymentMethod.setPaymentMethodId(paymentMethods.get(which).getPaymentMethodId());
                paymentMethod.setPaymentMethodType(paymentMethods.get(which).getPaymentMethodType());
                paymentMethod.setCardType(paymentMethods.get(which).getCardType());
                paymentMethod.setCardNumber(paymentMethods.get(which).getCardNumber());
                paymentMethod.setHolderName(paymentMethods.get(which).getHolderName());
                paymentMethod.setExpMonth(paymentMethods.get(which).getExpMonth());
                paymentMethod.setExpYear(paymentMethods.get(which).getExpYear());
                paymentMethod.setDefault(paymentMethods.get(which).isDefault());
                paymentMethod.setPostalCode(paymentMethods.get(which).getPostalCode());

                // The card section follows the chosen entry's type: it is shown only for the
                // credit-card type id.
                if (paymentMethod.getPaymentMethodType() != PaymentHelper.getCreditCardId(getActivity())) {

                    setCreditCardVisible(false);

                } else {

                    setCreditCardVisible(true);

                }

                // The label shows the type name even for a card. Done later looks the method id up
                // from this text.
                paymentMethodText.setText(PaymentHelper.getPaymentNameById(getActivity(), paymentMethod.getPaymentMethodType()));
                // The masked text goes into the edit, and the TextWatcher copies that masked text
                // into cardNumber.
                cardNumberEdit.setText(maskCardNumber(paymentMethod.getCardNumber()));
                zipCodeEdit.setText(paymentMethod.getPostalCode());
                // This must come after the setText above; in the other order, cardNumber would
                // keep the masked text.
                cardNumber = paymentMethod.getCardNumber();
                // Besides storing the type, this restyles the five card buttons for types 1 to 5.
                setCardType(paymentMethod.getCardType());

                // An empty holder name on the chosen entry leaves whatever is already typed.
                if (!paymentMethod.getHolderName().equals("")) {
                    holderNameEdit.setText(paymentMethod.getHolderName());
                }

                // Example: expMonth 7 with a positive year gives Calendar month 6 and a July
                // label.
                if (paymentMethod.getExpMonth() > 0 && paymentMethod.getExpYear() > 0) {

                    expDate = buildCalendar(paymentMethod.getExpYear(), paymentMethod.getExpMonth() - 1);
                    setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expDate.getTime()));

                } else {
                    // Without a stored expiry the picker opens on the current month, but the date
                    // text is left unchanged.
                    Calendar rightNow = Calendar.getInstance();
                    expDate = buildCalendar(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH));
                }

                dialog.cancel();

            }

        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton only returns the button after show(), so the text size is set after the dialog
        // is shown.
        Button cancelBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // getDimension already returns pixels, which is why the size is set in COMPLEX_UNIT_PX.
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));

    }

    //	********** DEFINE MENU OPTIONS **********
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_payment_info_menu, menu);
        // Kept so a returned activity result can run the Done handling.
        doneMenuItem = menu.findItem(R.id.menu_done);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false with no message when the card section is hidden or there is no method.
     * Otherwise it checks in this order, stopping at the first failure with a message: number
     * present, number valid for the card type, holder name, expiry.
     */
    private boolean isCreditCardValid() {

        boolean validationSuccess = false;

        if (creditCardVisible && paymentMethod != null) {

            // By this point Done has copied cardNumber into paymentMethod, so an empty number
            // field fails at this first step.
            if (paymentMethod.getCardNumber().equals("")) {

                AppUtils.showMessageDialog(getActivity(),
                        "Payment Info",
                        getString(R.string.enter_credit_card_number),
                        null);

            } else {

                HashMap<Boolean, String> result = new HashMap<Boolean, String>();

                // A false key in the returned map carries the error message; its absence means the
                // number passed.
                result = AppUtils.validateCardNumber(cardNumber, paymentMethod.getCardType());

                if (result.containsKey(false)) {

                    AppUtils.showMessageDialog(getActivity(),
                            "Edit Payment Method",
                            result.get(false),
                            null);

                } else {

                    // The holder name was copied from holderNameEdit on Done, so this checks what
                    // is typed on screen.
                    if (paymentMethod.getHolderName().equals("")) {

                        AppUtils.showMessageDialog(getActivity(),
                                "Payment Info",
                                getString(R.string.enter_first_and_last_name),
                                null);

                    } else {

                        // A date counts as unset only when month and year are both 0.
                        if (paymentMethod.getExpMonth() == 0 && paymentMethod.getExpYear() == 0) {

                            AppUtils.showMessageDialog(getActivity(),
                                    "Payment Info",
                                    getString(R.string.enter_date),
                                    null);

                        } else {

                            // This is reached only after all four checks have passed.
                            validationSuccess = true;

                        }

                    }

                }

            }

        }

        return validationSuccess;

    }

    //	********** DEFINE MENU ITEMS **********
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Done copies the form into paymentMethod. The method id is looked up from the displayed
        // name, so the label text decides which path runs.
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.menu_done:

                // Whatever last set paymentMethodText decides the id here: onActivityCreated, the
                // type dialog, or the saved-methods list.
                String paymentType = paymentMethodText.getText().toString();
                paymentMethod.setPaymentMethodId(PaymentHelper.getPaymentIdByName(getActivity(), paymentType));
                paymentMethod.setCardNumber(cardNumber);
                paymentMethod.setHolderName(holderNameEdit.getText().toString());
                paymentMethod.setPostalCode(zipCodeEdit.getText().toString());

                // The method id found from the label, not the type, is compared with the
                // credit-card id.
                if (paymentMethod.getPaymentMethodId() == PaymentHelper.getCreditCardId(getActivity())) {

                    // On a failed check the screen stays open, and the item is still reported as
                    // handled.
                    if (isCreditCardValid()) {

                        // Uses the same extra keys that onActivityCreated reads from the launching
                        // intent, so a result can be fed back in unchanged.
                        Intent intent = new Intent();
                        intent.putExtra("CREDIT_CARD_EXP_MONTH", this.paymentMethod.getExpMonth());
                        intent.putExtra("CREDIT_CARD_EXP_YEAR", this.paymentMethod.getExpYear());
                        intent.putExtra("CREDIT_CARD_HOLDER_NAME", this.paymentMethod.getHolderName());
                        intent.putExtra("CREDIT_CARD_NUMBER", this.paymentMethod.getCardNumber());
                        intent.putExtra("CREDIT_CARD_TYPE", this.paymentMethod.getCardType());
                        intent.putExtra("PAYMENT_METHOD_ID", this.paymentMethod.getPaymentMethodId());
                        intent.putExtra("PAYMENT_METHOD_TYPE", this.paymentMethod.getPaymentMethodType());
                        intent.putExtra("CREDIT_CARD_POSTAL_CODE", this.paymentMethod.getPostalCode());
                        intent.putExtra("CREDIT_CARD_IS_DEFAULT", this.paymentMethod.isDefault());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();

                    }

                } else {

                    // A method that is not a card returns only its id and type. The type is also
                    // stored in PREFS_FILE_BOOKRIDE_PAYMENT_INFO.
                    Intent intent = new Intent();
                    intent.putExtra("PAYMENT_METHOD_ID", this.paymentMethod.getPaymentMethodId());
                    intent.putExtra("PAYMENT_METHOD_TYPE", this.paymentMethod.getPaymentMethodType());

                    SharedPreferences.Editor editor = (getActivity().getSharedPreferences("PREFS_FILE_BOOKRIDE_PAYMENT_INFO",
                            Context.MODE_PRIVATE)).edit();
                    editor.putInt("PAYMENT_METHOD_TYPE", this.paymentMethod.getPaymentMethodType());
                    // commit() writes synchronously, so the type is stored before the screen
                    // finishes.
                    editor.commit();

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                }

                result = true;
                break;

            default:
                // Any other item, such as Home, is left to the default handling.
                result = super.onOptionsItemSelected(item);

        }

        return result;

    }

    public void setCreditCardVisible(boolean isCreditCard) {

        // This flag gates isCreditCardValid: with the section hidden, validation always fails.
        this.creditCardVisible = isCreditCard;

        if (isCreditCard) {

            // GONE removes the section from the layout instead of leaving blank space.
            creditCardLayout.setVisibility(View.VISIBLE);

        } else {

            creditCardLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Only the visible label changes; the date itself is held in expDate and paymentMethod.
     */
    protected void setExpDateText(String date) {

        expDateText.setText(date);

    }

    //	********** MASK CREDIT CARD VALUES **********
    public String maskCardNumber(String cardNumber) {

        // Keeps the last four digits: "12345678" becomes " ***5678". Shorter input is returned
        // unchanged, and null comes back as null because the exception is swallowed.
        try {

            // Example: "1234" is exactly four long and becomes " ***1234".
            if (cardNumber != "" && cardNumber.length() >= 4) {
                cardNumber = " ***" + cardNumber.substring(cardNumber.length() - 4);
            }

        } catch (Exception e) {

        }

        return cardNumber;

    }

    /**
     * Builds the view, registers for activity results, and wires every click, focus and text
     * listener. Data is filled in later by onActivityCreated(Bundle).
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.setString("Current Fragment", tag);

        // The view is inflated with a null parent, so the root layout's own layout_ attributes are
        // not applied against a container.
        this.rootView = inflater.inflate(R.layout.payment_info, null);

        // The host must be PaymentInfoActivity, because the registration below casts to it. Any
        // other host throws ClassCastException.
        AppUtils.setupHideKeyboardOnTouch(rootView, getActivity());

        //	**********************************************************
        //	*********** REGISTER FOR RESULT CALLBACK *****************
        //	**********************************************************
        ((PaymentInfoActivity) getActivity()).setListener(activityResultListener);

        this.paymentMethodLayout = (LinearLayout) rootView.findViewById(R.id.llPaymentMethod);
        // Tapping the method row opens the type dialog, unless only one type is enabled.
        paymentMethodLayout.setOnClickListener(paymentMethodClickListener);

        this.creditCardLayout = (LinearLayout) rootView.findViewById(R.id.llCreditCardLayout);
        this.expDateLayout = (LinearLayout) rootView.findViewById(R.id.llExpDate);
        expDateLayout.setOnClickListener(expDateClickListener);

        this.tickIcon = (ImageView) rootView.findViewById(R.id.ivTick12_payment_info);

        this.paymentMethodText = (TextView) rootView.findViewById(R.id.tvCurrentPaymentMethod);

        //	***** CREDIT CARD INFO *****
        this.holderNameEdit = (EditText) rootView.findViewById(R.id.etHolderName);

        this.expDateText = (TextView) rootView.findViewById(R.id.tvExpDateData);

        this.cardTypeAmexButton = (Button) rootView.findViewById(R.id.btnCardTypeAmex);
        this.cardTypeMcButton = (Button) rootView.findViewById(R.id.btnCardTypeMC);
        this.cardTypeDineButton = (Button) rootView.findViewById(R.id.btnCardTypeDine);
        this.cardTypeDiscButton = (Button) rootView.findViewById(R.id.btnCardTypeDisc);
        this.cardTypeVisaButton = (Button) rootView.findViewById(R.id.btnCardTypeVisa);

        // All five buttons share one listener, and the tag on each button picks the type.
        this.cardTypeAmexButton.setOnClickListener(cardTypeClickListener);
        this.cardTypeMcButton.setOnClickListener(cardTypeClickListener);
        this.cardTypeDineButton.setOnClickListener(cardTypeClickListener);
        this.cardTypeDiscButton.setOnClickListener(cardTypeClickListener);
        this.cardTypeVisaButton.setOnClickListener(cardTypeClickListener);

        this.myPaymentMethodsButton = (Button) rootView.findViewById(R.id.btnMyPaymentMethods);
        myPaymentMethodsButton.setOnClickListener(myPaymentMethodsClickListener);

        this.zipCodeEdit = (EditText) rootView.findViewById(R.id.etZipCode);

        this.cardNumberEdit = (EditText) rootView.findViewById(R.id.etCardData);
        this.cardNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Focusing the card field clears it, so the masked text is replaced by fresh
                // input. Through the TextWatcher this also empties cardNumber.
                if (cardNumberEdit.hasFocus()) {
                    cardNumberEdit.setText("");
                }
            }

        });
        cardNumberEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // cardNumber always follows the edit's text, including text set in code. Any
                // setText on cardNumberEdit must be followed by resetting cardNumber when the two
                // should differ.
                cardNumber = cardNumberEdit.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

        });
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu never runs and doneMenuItem stays null. Activity
        // results can then no longer trigger Done.
        setHasOptionsMenu(true);
        //	*******************************************************
        //	******************* PAYMENT METHODS *******************
        //	*******************************************************
        getActivity().setTitle(getString(R.string.payment_info));

        paymentService = RideApiClient.getInstance();
        userSession = RideCache.getInstance(getActivity());

        // A method dialog restored with the screen (after a rotation) reports to this fragment.
        PaymentMethodDialogFragment restoredDialog = (PaymentMethodDialogFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag("dialog_payment_method");
        if (restoredDialog != null) {
            // Without this, a dialog re-created after a rotation would have no listener for the
            // chosen type.
            restoredDialog.setListener(paymentMethodSelectedListener);
        }

        savedMethods = new ArrayList<PaymentMethod>();
        // Session types are the fallback. Settings types replace them when present.
        savedMethods.addAll(userSession.getPaymentMethods());

        try {

            // Settings types are used only when both AppUtils.settings and its list are non-null.
            if (AppUtils.settings != null && AppUtils.settings.getPaymentMethods() != null) {

                savedMethods.clear();
                savedMethods.addAll(AppUtils.settings.getPaymentMethods());

            }

        } catch (NullPointerException npe) {

            savedMethods.addAll(userSession.getPaymentMethods());

        }

        enabledMethodNames = new String[savedMethods.size()];
        paymentMethodIds = new int[savedMethods.size()];
        defaultFlags = new boolean[savedMethods.size()];

        // enabledMethodNames is packed with enabled names only, from index 0. paymentMethodIds and
        // defaultFlags keep the index of savedMethods.
        for (int i = 0; i < savedMethods.size(); i++) {

            // Example: with types A (disabled) and B (enabled), enabledMethodNames becomes [B,
            // null] while paymentMethodIds is [A's id, B's id], and enabledCount is 1.
            if (savedMethods.get(i).isEnabled()) {
                enabledMethodNames[enabledCount] = savedMethods.get(i).getName();
                enabledCount++;
            }

            paymentMethodIds[i] = savedMethods.get(i).getId();
            defaultFlags[i] = savedMethods.get(i).requiresCardDetails();

        }

        // Exactly one enabled method: the label is fixed to it and the tick is hidden.
        if (enabledCount == 1) {
            tickIcon.setVisibility(View.GONE);
            paymentMethodText.setText(enabledMethodNames[0]);
        }

        // These are starting values only. The click handler and paymentServiceCallback replace
        // both before a saved-methods dialog is shown.
        methodAdapter = new PaymentMethodAdapter(getActivity(), R.layout.item_select_payment_method);

        paymentMethods = new ArrayList<PaymentMethod2>();

        SharedPreferences prefs = getActivity().getSharedPreferences("PREFS_FILE", Context.MODE_PRIVATE);
        sessionToken = prefs.getString("SESSION_TOKEN", "");

        paymentMethod = new PaymentMethod2();

        if (enabledCount == 1) {

            // An empty type list leaves paymentMethod at its defaults.
            try {

                // With one enabled type, the type comes from the first saved entry and the id from
                // its name. The intent's method extras are not read.
                paymentMethod.setPaymentMethodType(savedMethods.get(0).getId());
                paymentMethod.setPaymentMethodId(PaymentHelper.getPaymentIdByName(getActivity(), savedMethods.get(0).getName()));

            } catch (IndexOutOfBoundsException iobe) {

            }

        } else {

            // Otherwise the id and type come from the launching intent. getExtras() must be
            // non-null here and for the card fields below.
            paymentMethod.setPaymentMethodId(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_ID"));
            paymentMethod.setPaymentMethodType(getActivity().getIntent().getExtras().getInt("PAYMENT_METHOD_TYPE"));

        }

        // The card section's visibility, and with it the card checks on Done, follow the type set
        // just above.
        if (paymentMethod.getPaymentMethodType() != PaymentHelper.getCreditCardId(getActivity())) {

            setCreditCardVisible(false);

        } else {

            setCreditCardVisible(true);

        }

        // The label is set from the type even when only one type is enabled, so it replaces the
        // name set earlier in this method.
        paymentMethodText.setText(PaymentHelper.getPaymentNameById(getActivity(), paymentMethod.getPaymentMethodType()));

        // The card fields are read from the intent in every case. Missing int extras read as 0,
        // and missing strings as null.
        paymentMethod.setDefault(getActivity().getIntent().getExtras().getBoolean("CREDIT_CARD_IS_DEFAULT"));
        paymentMethod.setCardType(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_TYPE"));
        paymentMethod.setCardNumber(getActivity().getIntent().getExtras().getString("CREDIT_CARD_NUMBER"));
        paymentMethod.setHolderName(getActivity().getIntent().getExtras().getString("CREDIT_CARD_HOLDER_NAME"));
        paymentMethod.setExpYear(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_YEAR"));
        paymentMethod.setExpMonth(getActivity().getIntent().getExtras().getInt("CREDIT_CARD_EXP_MONTH"));
        paymentMethod.setPostalCode(getActivity().getIntent().getExtras().getString("CREDIT_CARD_POSTAL_CODE"));

        // Expiry is shown only when both month and year are positive. Otherwise the picker starts
        // at the current month.
        if (paymentMethod.getExpMonth() > 0 && paymentMethod.getExpYear() > 0) {

            // Example: month 12 with a positive year gives Calendar month 11 and a December label.
            expDate = buildCalendar(paymentMethod.getExpYear(), paymentMethod.getExpMonth() - 1);
            setExpDateText(new SimpleDateFormat("MMMMMM yyyy").format(expDate.getTime()));

        } else {
            final Calendar rightNow = Calendar.getInstance();
            this.expDate = buildCalendar(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH));
        }

        // A null holder name from the intent throws at equals. The catch then empties the holder
        // field.
        try {

            // The fields are filled only for a credit-card type with a non-empty holder name.
            // Otherwise they keep their layout defaults.
            if (!paymentMethod.getHolderName().equals("")) {

                if (paymentMethod.getPaymentMethodType() == PaymentHelper.getCreditCardId(getActivity())) {

                    cardNumberEdit.setText(maskCardNumber(paymentMethod.getCardNumber()));
                    // Same order as in the list dialog: the masked setText on the line above has
                    // just put the masked text into cardNumber through the TextWatcher, so the
                    // unmasked number is restored here.
                    cardNumber = paymentMethod.getCardNumber();
                    setCardType(paymentMethod.getCardType());
                    holderNameEdit.setText(paymentMethod.getHolderName());
                    // For 250 ms after pre-filling, a touch can't focus these fields, so the card
                    // field's focus listener can't clear the number just loaded.
                    holderNameEdit.setFocusableInTouchMode(false);
                    cardNumberEdit.setFocusableInTouchMode(false);
                    // The postal code is filled after the focus change, and its touch focus is
                    // never turned off.
                    zipCodeEdit.setText(paymentMethod.getPostalCode());

                    // Re-enable touch focus shortly after the fields are filled
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The Handler was created on the main thread during onActivityCreated,
                            // so this runs on the UI thread.
                            holderNameEdit.setFocusableInTouchMode(true);
                            cardNumberEdit.setFocusableInTouchMode(true);
                        }

                    }, 250);

                }

            }

        } catch (NullPointerException npe) {
            holderNameEdit.setText("");
        }
    }

    @Override
    public String toString() {
        // Returns the same tag that onCreateView sends to Crashlytics.
        return tag;
    }

    // Card types: 1 = Amex, 2 = MasterCard, 3 = Visa, 4 = Diners, 5 = Discover
    private void setCardType(int type) {

        // The model is updated for any type. The buttons change only for 1 to 5, where the chosen
        // one is white on black and the rest black on white.
        paymentMethod.setCardType(type);
        // The name comes from AppUtils.cardTypeName for any type, including types outside 1 to 5.
        paymentMethod.setCardTypeName(AppUtils.cardTypeName(type));

        // Example: type 3 turns the Visa button white on black and the other four black on white.
        // Type 0 leaves all five buttons as they were.
        switch (type) {
            case 1: {

                cardTypeAmexButton.setTextColor(getResources().getColor(R.color.white));
                cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.black));

                cardTypeMcButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDineButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDineButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;

            }

            // The case order doesn't matter, because every case sets all five buttons.
            case 4: {

                cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeMcButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDineButton.setTextColor(getResources().getColor(R.color.white));
                cardTypeDineButton.setBackgroundColor(getResources().getColor(R.color.black));

                cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));


                break;

            }

            case 5: {

                cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeMcButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDineButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDineButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDiscButton.setTextColor(getResources().getColor(R.color.white));
                cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.black));

                cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;

            }

            case 2: {

                cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeMcButton.setTextColor(getResources().getColor(R.color.white));
                cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.black));

                cardTypeDineButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDineButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeVisaButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.white));

                break;

            }

            case 3: {

                cardTypeAmexButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeAmexButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeMcButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeMcButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDineButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDineButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeDiscButton.setTextColor(getResources().getColor(R.color.black));
                cardTypeDiscButton.setBackgroundColor(getResources().getColor(R.color.white));

                cardTypeVisaButton.setTextColor(getResources().getColor(R.color.white));
                cardTypeVisaButton.setBackgroundColor(getResources().getColor(R.color.black));

                break;

            }

        }

    }

    //	********** EXPIRATION DATE DIALOG **********
    private DateTimePickerDialog createExpDateDialog(GregorianCalendar date) {

        // A new dialog is made on every open, seeded with the current expDate.
        // expDateDialogListener reads its year and month through the expDateDialog field.
        DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity(), date);
        // card_expired_dialog is the layout, and expDateDialogListener handles both buttons for
        // this new dialog.
        dialog.setup(R.layout.card_expired_dialog, expDateDialogListener);

        // The caller stores the returned dialog in expDateDialog before opening it, so the
        // listener reads the year and month from this same object.
        return dialog;

    }


}
