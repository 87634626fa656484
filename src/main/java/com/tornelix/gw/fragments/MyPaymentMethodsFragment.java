/*
 * Shows the signed-in user's saved payment methods and lets them be added, edited, deleted or made
 * the default. onActivityCreated reads the session token and creates the adapter and backing list,
 * and onCreateOptionsMenu starts the first fetch. paymentMethodCallback loads the returned methods
 * into paymentMethods, and refreshList then rebuilds the adapter, the delete-dialog labels and
 * ids, and the menu visibility. An update or delete reports to saveCallback, which fetches again.
 * Edits made in EditPaymentMethodActivity come back through the host activity to resultListener,
 * which also fetches again.
 */
package com.tornelix.gw.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tornelix.companycar.R;
import com.tornelix.gw.activity.EditPaymentMethodActivity;
import com.tornelix.gw.activity.MyPaymentMethodsActivity;
import com.tornelix.gw.adapter.PaymentMethodAdapter;
import com.tornelix.gw.common.PaymentHelper;
import com.tornelix.gw.model.ApiResponse;
import com.tornelix.gw.model.DeleteUserPaymentMethodRequest;
import com.tornelix.gw.model.PaymentMethod2;
import com.tornelix.gw.model.PaymentMethodsResponse;
import com.tornelix.gw.model.UpdateUserPaymentMethodRequest;
import com.tornelix.gw.util.AppUtils;
import com.tornelix.gw.util.RideApiClient;
import com.tornelix.gw.util.RideApiClient.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyPaymentMethodsFragment extends Fragment {

	private RideApiClient paymentService = null;
	private View rootView = null;
	private ListView listView = null;
	private String sessionToken = "";
	/**
	 * Filled by paymentMethodCallback and copied into the adapter by refreshList. It must be
	 * non-null before any callback runs, and saveCallback and resultListener replace it with a
	 * fresh empty list before the refetched data arrives.
	 */
	private List<PaymentMethod2> paymentMethods = null;
	private PaymentMethodAdapter adapter = null;
	/**
	 * Set by the long-click handler just before updatePaymentMethod sends it.
	 */
	private PaymentMethod2 selectedMethod = null;
	String pendingMessage = null;
	/**
	 * Written on each row tap so the location dialog's second button can still open the row that
	 * was tapped.
	 */
	private int selectedPosition = 0;

	/**
	 * Built in the same loop of refreshList as paymentIds, one label and one id per method, so
	 * choice index i in the delete dialog is meant to pick paymentIds.get(i).
	 */
	private List<String> optionLabels = new ArrayList<String>();
	ArrayList<Integer> paymentIds = new ArrayList<Integer>();

	/**
	 * Both items stay null until onCreateOptionsMenu runs, and refreshList and
	 * paymentMethodCallback call setVisible on them without a null check.
	 */
	private MenuItem addMenuItem = null;
	private MenuItem deleteMenuItem = null;
	public TextView emptyView = null;

	/**
	 * Copies the labels one by one into a String array for setSingleChoiceItems. An empty list
	 * gives an empty array, and therefore a dialog with no choices.
	 */
	static String[] toStringArray(List<String> list) {
		ArrayList<String> items = new ArrayList<String>();
		for (String s : list) {
			Collections.addAll(items, s);
		}
		return items.toArray(new String[items.size()]);
	}

	/**
	 * Sends every field of the tapped method to the edit screen as extras, with
	 * is_new_payment_method false. pos indexes the adapter, which refreshList fills in the same
	 * order as paymentMethods.
	 */
	private void editPaymentMethod(int pos) {
		PaymentMethod2 pm = adapter.getPaymentMethod(pos);

		Intent intent = new Intent(getActivity(), EditPaymentMethodActivity.class);
		intent.putExtra("CREDIT_CARD_EXP_MONTH", pm.getExpMonth());
		intent.putExtra("CREDIT_CARD_EXP_YEAR", pm.getExpYear());
		intent.putExtra("CREDIT_CARD_HOLDER_NAME", pm.getHolderName());
		intent.putExtra("CREDIT_CARD_NUMBER", pm.getCardNumber());
		intent.putExtra("CREDIT_CARD_TYPE", pm.getCardType());
		intent.putExtra("PAYMENT_METHOD_ID", pm.getPaymentMethodId());
		intent.putExtra("PAYMENT_METHOD_TYPE", pm.getPaymentMethodType());
		intent.putExtra("IS_DEFAULT", pm.isDefault());
		intent.putExtra("CREDIT_CARD_POSTAL_CODE", pm.getPostalCode());
		intent.putExtra("is_new_payment_method", false);

		// The activity, not the fragment, starts the request, so the result reaches the host
		// activity, which was handed resultListener in onCreateView.
		getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * Opens the same edit screen with only is_new_payment_method set to true, so it starts with no
	 * card data.
	 */
	public void addPaymentMethod() {

		Intent intent = new Intent(getActivity(), EditPaymentMethodActivity.class);
		intent.putExtra("is_new_payment_method", true);

		getActivity().startActivityForResult(intent, 0);
	}

	/**
	 * Sends selectedMethod with its default flag already set by the long-click handler. The reply
	 * goes to saveCallback, which refetches the list on the 999 code.
	 */
	public void updatePaymentMethod() {
		UpdateUserPaymentMethodRequest req = new UpdateUserPaymentMethodRequest();

		req.setApiKey("YOUR_API_KEY");
		req.setSessionToken(sessionToken);
		req.setPaymentMethod(selectedMethod);

		paymentService.updateUserPaymentMethod(getActivity(), saveCallback, req,
				"YOUR_API_KEY", sessionToken);
	}

	/**
	 * Registers resultListener with the host, which requires the host to be a
	 * MyPaymentMethodsActivity (the cast throws otherwise), then inflates the list and the
	 * empty-state text and wires their click handlers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paymentService = RideApiClient.getInstance();
		Crashlytics.setString("Current Fragment", "MyPaymentMethodsFragment");
		getActivity().setTitle(getString(R.string.my_payment_methods));
		((MyPaymentMethodsActivity) getActivity()).setListener(resultListener);
		rootView = inflater.inflate(R.layout.my_payment_methods, null);
		listView = (ListView) rootView.findViewById(R.id.lvPaymentMethods);
		listView.setOnItemClickListener(itemClickListener);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		emptyView.setOnClickListener(emptyClickListener);

		return rootView;
	}

	/**
	 * Rebuilds everything shown from paymentMethods: the adapter rows, the delete-dialog labels
	 * and ids, and the visibility of the add and delete menu items. The adapter and both menu
	 * items must already exist.
	 */
	protected void refreshList() {
		adapter.clear();
		adapter.notifyDataSetChanged();
		optionLabels.clear();
		paymentIds.clear();
		// Reattaches the current adapter, which resultListener may have just replaced without
		// attaching it.
		listView.setAdapter(adapter);

		// scans up to the default payment method; the position is not used afterwards
		int i = 0;
		while (i < paymentMethods.size() && !paymentMethods.get(i).isDefault()) {
			++i;
		}
		// For each method this loop adds exactly one label, then its id.
		for (int j = 0; j < paymentMethods.size(); j++) {
			try {
				// Credit cards get the card type name plus the last four digits. For example, a
				// 16-digit number ending 1234 gives substring(12) = "1234" and the label "<type
				// name> ***1234".
				if (paymentMethods.get(j).getPaymentMethodType() == PaymentHelper
						.getCreditCardId(getActivity())) {
					try {
						optionLabels
								.add(AppUtils.cardTypeName(paymentMethods.get(j).getCardType())
									+ " ***"
									+ paymentMethods.get(j).getCardNumber().substring(
											paymentMethods.get(j).getCardNumber()
													.length() - 4));
					} catch (Exception e) {
						// A card number shorter than four characters, or a null one, throws here,
						// and the label falls back to the payment type's name.
						optionLabels
								.add(PaymentHelper.getPaymentNameById(getActivity(),
										paymentMethods.get(j).getPaymentMethodType()));
					}
				} else {
					optionLabels.add(PaymentHelper.getPaymentNameById(getActivity(),
							paymentMethods.get(j).getPaymentMethodType()));
				}
				paymentIds.add(paymentMethods.get(j).getPaymentMethodId());
			} catch (NullPointerException e) {
				// A NullPointerException raised elsewhere in the entry also falls back to the type
				// name, and the id is still added.
				optionLabels.add(PaymentHelper.getPaymentNameById(getActivity(),
						paymentMethods.get(j).getPaymentMethodType()));
				paymentIds.add(paymentMethods.get(j).getPaymentMethodId());
			}
		}
		for (PaymentMethod2 method : paymentMethods) {
			adapter.addPaymentMethod(method);
		}
		adapter.notifyDataSetChanged();
		// Four or more methods hide the add item, and an empty list hides the delete item. With 4
		// methods, add is hidden and delete is shown.
		if (paymentMethods.size() >= 4) {
			addMenuItem.setVisible(false);
		} else {
			addMenuItem.setVisible(true);
		}
		if (paymentMethods.size() == 0) {
			deleteMenuItem.setVisible(false);
		} else {
			deleteMenuItem.setVisible(true);
		}
	}

	/**
	 * Tapping the empty-state text starts adding a method. If location is off, the user is first
	 * asked: the first dialog button opens the system location settings and the second goes on to
	 * add anyway.
	 */
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppUtils.isLocationDisabled(getActivity()) == true) {
				AppUtils.showConfirmDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								addPaymentMethod();
							}
						});
			} else {
				addPaymentMethod();
			}

		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Stored in a field because the dialog's listener runs later, after onItemClick has
			// returned.
			selectedPosition = position;
			if (AppUtils.isLocationDisabled(getActivity()) == true) {
				AppUtils.showConfirmDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								editPaymentMethod(selectedPosition);
							}
						});
			} else {
				editPaymentMethod(selectedPosition);
			}
		}
	};

	/**
	 * Handles the list fetch and ignores replies that arrive after the fragment has detached.
	 */
	private ResultCallback paymentMethodCallback = new ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {

			if (getActivity() != null) {

				// On the 999 code, a PaymentMethodsResponse replaces the list's contents, and an
				// empty reply shows the empty text. Any other response type appends the card made
				// by AppUtils.createEmptyCard instead.
				if (result.getCode() == 999) {
					if (result instanceof PaymentMethodsResponse) {
						paymentMethods.clear();

						PaymentMethodsResponse methodsResponse = (PaymentMethodsResponse) result;

						if (methodsResponse.getPaymentMethods().size() > 0) {
							paymentMethods.addAll(methodsResponse.getPaymentMethods());
							emptyView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						PaymentMethod2 pm = AppUtils.createEmptyCard();
						paymentMethods.add(pm);
					}
					refreshList();
				} else {
					// With any other code, the list is left as it is, the delete item is shown
					// only if methods remain, and the empty text is shown in both cases.
					if (paymentMethods.size() == 0) {
						deleteMenuItem.setVisible(false);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						deleteMenuItem.setVisible(true);
					}
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Keeps both menu items for refreshList and the callbacks, then fetches the list. The menu
	 * appears because setHasOptionsMenu(true) is called in onActivityCreated.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.my_payment_methods_menu, menu);

		addMenuItem = menu.findItem(R.id.menu_add_payment_method);
		deleteMenuItem = menu.findItem(R.id.menu_delete_payment_method);

		// The first fetch starts here, once both items exist for refreshList and the callbacks.
		paymentService.getUserPaymentMethods(getActivity(), paymentMethodCallback,
				"YOUR_API_KEY", sessionToken, true);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Follows the same location check as the empty-state tap before opening the add screen.
		case R.id.menu_add_payment_method:
			if (AppUtils.isLocationDisabled(getActivity()) == true) {
				AppUtils.showConfirmDialog(getActivity(),
						getString(R.string.confirm_about_location_settings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								getActivity().startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								addPaymentMethod();
							}
						});
			} else {
				addPaymentMethod();
			}

			break;
		// Builds a single-choice dialog of the current labels, with a bold neutral Cancel button
		// and no item preselected (-1).
		case R.id.menu_delete_payment_method:
			String string = getString(R.string.dialog_cancel);
			Spannable spanString = SpannableString.valueOf(""
					+ string);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0,
					string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNeutralButton(spanString,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			builder.setSingleChoiceItems(toStringArray(optionLabels), -1,
					new DialogInterface.OnClickListener() {
						int selectedIndex = 0;

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							// Remembers the chosen index so the confirm dialog, which runs later,
							// deletes the matching id.
							selectedIndex = which;
							AppUtils.showConfirmDialog(getActivity(),
									getString(R.string.delete_payment_confirmation),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface d,
												int w) {
											// Deletes by the id at the chosen index, then closes
											// the chooser. Cancelling the confirmation closes only
											// the confirmation, so the chooser stays open.
											deletePaymentMethod(paymentIds
													.get(selectedIndex));
											if (dialog != null)
												dialog.dismiss();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface d,
												int w) {
											d.cancel();
										}
									});
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			// The neutral button is looked up only after show(), because AlertDialog creates its
			// buttons when it is shown.
			Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			cancelButton.setTextColor(Color.BLACK);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_larger));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * paymentMethodId here receives a payment method id from paymentIds, not a list position.
	 */
	public void deletePaymentMethod(int paymentMethodId) {
		DeleteUserPaymentMethodRequest req = new DeleteUserPaymentMethodRequest();
		req.setApiKey("YOUR_API_KEY");
		req.setSessionToken(sessionToken);
		req.setPaymentMethodId(paymentMethodId);
		paymentService.deleteUserPaymentMethod(getActivity(), saveCallback, req,
				"YOUR_API_KEY", sessionToken);

	}

	/**
	 * Shared by update and delete replies.
	 */
	private ResultCallback saveCallback = new ResultCallback() {
		@Override
		public void onResult(ApiResponse result) {
			// Nothing is touched once the fragment is detached.
			if (getActivity() == null)
				return;
			// The 999 code marks the host's result with update_data so its caller can reload,
			// starts a refetch, and swaps in a new empty list and adapter, so the old rows
			// disappear until the refetch fills them.
			if (result.getCode() == 999) {
				Intent intent = new Intent();
				intent.putExtra("update_data", true);
				getActivity().setResult(Activity.RESULT_OK, intent);
				paymentService.getUserPaymentMethods(getActivity(), paymentMethodCallback,
						"YOUR_API_KEY", sessionToken, true);
				paymentMethods = new ArrayList<PaymentMethod2>();
				adapter = new PaymentMethodAdapter(getActivity(), R.layout.item_payment_method_type);
				listView.setAdapter(adapter);
			} else {
				// The server's message is shown when it has non-blank text, and a generic one
				// otherwise.
				if (result.getMessage() != null && result.getMessage().trim().length() != 0)
					AppUtils.showMessageDialog(getActivity(), "My Payment Methods", result.getMessage(), null);
				else
					AppUtils.showMessageDialog(getActivity(), "My Payment Methods", "An error occured", null);
			}
		}
	};

	/**
	 * Receives results from the edit screen, forwarded by the host activity.
	 */
	private MyPaymentMethodsActivity.ResultListener resultListener = new MyPaymentMethodsActivity.ResultListener() {
		@Override
		public void onResult(int requestCode, int resultCode, Intent data) {
			boolean updateData = false;
			if (resultCode == Activity.RESULT_OK) {
				// update_data is read only for RESULT_OK, and in that case data must be non-null.
				updateData = data.getBooleanExtra("update_data", false);
			}
			if (updateData == true) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				paymentMethods = new ArrayList<PaymentMethod2>();
				// The new adapter is not attached here; refreshList attaches it when the refetch
				// arrives.
				adapter = new PaymentMethodAdapter(getActivity(), R.layout.item_payment_method_type);
				paymentService.getUserPaymentMethods(getActivity(), paymentMethodCallback, "YOUR_API_KEY", sessionToken, true);
			}
		}

	};

	/**
	 * Runs after onCreateView, so listView already exists. setHasOptionsMenu triggers
	 * onCreateOptionsMenu, which starts the first fetch.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		adapter = new PaymentMethodAdapter(getActivity(),
				R.layout.item_payment_method_type);
		// A long press makes the pressed method the default on the server.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int pos, long id) {
				// selectedMethod is the list element itself, not a copy, so flagging it default
				// also changes the shown entry until the refetch replaces the list.
				paymentMethods.get(pos).setDefault(true);
				selectedMethod = paymentMethods.get(pos);
				selectedMethod.setPaymentMethodType(paymentMethods.get(pos)
						.getPaymentMethodType());
				selectedMethod.setPaymentMethodId(paymentMethods.get(pos)
						.getPaymentMethodId());
				selectedMethod.setDefault(true);
				selectedMethod.setCardType(paymentMethods.get(pos)
						.getCardType());
				selectedMethod.setCardNumber(paymentMethods
						.get(pos).getCardNumber());
				selectedMethod.setHolderName(paymentMethods
						.get(pos).getHolderName());
				selectedMethod.setExpYear(paymentMethods
						.get(pos).getExpYear());
				selectedMethod.setExpMonth(paymentMethods
						.get(pos).getExpMonth());
				selectedMethod.setPostalCode(paymentMethods
						.get(pos).getPostalCode());

				updatePaymentMethod();
				return true;
			}
		});
		// With no stored token, an empty string is sent with each request.
		sessionToken = getActivity().getSharedPreferences("PREFS_FILE",
				getActivity().MODE_PRIVATE).getString("SESSION_TOKEN", "");

		// Created here so paymentMethodCallback has a list to clear and fill when the first reply
		// arrives.
		paymentMethods = new ArrayList<PaymentMethod2>();
	}
}
