/*
 * Holds one process-wide, in-memory copy of the signed-in account, the user profile, vehicle
 * types, enabled payment methods, airlines, airports and meet points. getInstance creates the copy
 * on first use and reopens its SQLite database on every call. Setters replace the held objects
 * with server results. Most getters return a fallback (0, empty string, false, or a new empty
 * object or list) when the held object is null. The database helper creates no tables and only
 * drops old ones on upgrade, so no data here is written to the database.
 */
package com.tornelix.gw.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tornelix.gw.model.Favorite;
import com.tornelix.gw.model.PaymentMethod;
import com.tornelix.gw.model.AccountData;
import com.tornelix.gw.model.ProviderRideField;
import com.tornelix.gw.model.UserInfo;
import com.tornelix.gw.model.VehicleType;
import com.tornelix.gw.model.Coordinate;
import com.tornelix.gw.model.AirlinesListResult;
import com.tornelix.gw.model.AirportsListResult;
import com.tornelix.gw.model.MeetPointsListResult;
import com.tornelix.gw.entity.Airline;
import com.tornelix.gw.entity.Airport;

import java.util.ArrayList;

public class RideCache {
	/**
	 * The single shared instance; it is created lazily by getInstance and is never reset in this
	 * class.
	 */
	private static RideCache instance = null;
	private AccountData account;
	private ArrayList<VehicleType>vehicleTypes;
	private ArrayList<PaymentMethod>paymentMethods;
	private UserInfo userInfo;
	private ArrayList<Airline>airlines;
	private ArrayList<Airport>airports;
	private ArrayList<Favorite>meetPoints;
	
	/**
	 * Stays null until openDatabase runs from getInstance.
	 */
	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper = null;
	

	
	private RideCache(Context context ) {
		account = new AccountData();
		vehicleTypes = new ArrayList<VehicleType>();
		paymentMethods = new ArrayList<PaymentMethod>();
		userInfo = new UserInfo();
		airlines = new ArrayList<Airline>();
		airports = new ArrayList<Airport>();
		meetPoints = new ArrayList<Favorite>();
		
		// Version 5 means a device whose database file has a lower version gets onUpgrade on first
		// open, which drops the old cache tables.
		dbHelper = new DatabaseHelper(context, "iride_cache.db", null, 5);
		
	}
	
	/**
	 * The context matters only on the first call, because later calls reuse the instance built
	 * from it. Each call still runs openDatabase, so a closed database is reopened before the
	 * instance is returned.
	 */
	public static RideCache getInstance(Context context ) {
		if (instance == null) {
			
			instance = new RideCache(context);
		}
		instance.openDatabase();
		return instance;
	}
	
	private void openDatabase() {
		// Asks the helper again only when there is no handle or the old one was closed; that first
		// getWritableDatabase call is where onCreate or onUpgrade may run.
		if(database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
	}
	
	
	/**
	 * Returns an int flag rather than a boolean: 1 only when an account is held and it reports an
	 * active session, and 0 for a null account.
	 */
	public int isSessionActive() {
		if(account == null || !account.isSessionActive()) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public void setAccount(AccountData account) {
		this.account = account;
		// Vehicle types are taken straight from the account and cast to ArrayList; they become
		// null for a null account, and getVehicleTypes then returns an empty list.
		vehicleTypes = (account != null) ? (ArrayList<VehicleType>) account.getVehicleTypes() : null;
		// The list is cleared even when the account is null, so setting null leaves no payment
		// methods. For example, an account with three methods, one of them disabled, leaves two
		// here.
		paymentMethods.clear();
		if(account != null) {
			if (account.getPaymentMethods() != null) {
				
				// keep only the payment methods flagged as enabled
				for(PaymentMethod pm : account.getPaymentMethods()) {
					if(pm.isEnabled()) {
						paymentMethods.add(pm);
					}
				}
			}
		}
	}
	public void setUserProfile(UserInfo ui) {
		if(ui != null) {
			this.userInfo = new UserInfo();
			this.userInfo = ui;
		}
		
		
		// This assignment runs whatever ui is, so passing null clears the profile, and
		// getUserProfile then hands out a new empty UserInfo.
		this.userInfo = ui;
		
	}
	
	/**
	 * Replaces the list with the result's own list, cast to ArrayList, so alr must not be null. An
	 * empty result makes getLoadState report 0.
	 */
	public void setAirlines(AirlinesListResult alr) {
		airlines = (ArrayList<Airline>) alr.getAirlines();
	}
	
	public void setAirports(AirportsListResult alr) {
		airports = (ArrayList<Airport>) alr.getAirports();
	}
	
	/**
	 * Same pattern as setAirlines: the result's list is held directly and mp must not be null.
	 */
	public void setMeetPoints(MeetPointsListResult mp) {
		meetPoints = (ArrayList<Favorite>) mp.getMeetPoints();
	}
	
	public int isPhoneVerified() {
		if(account == null || !account.isPhoneVerified()) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public String getAccountEmail() {
		String email = "";
		if(account != null)
			email = this.account.getEmail();
		return email;
	}

	public int getCreditsBalance() {
		int balance = 0;
		if(account != null) {
			balance = this.account.getCreditsBalance();
		}
		return balance;
	}

	/**
	 * Returns the held list itself, not a copy, so changes a caller makes show up in the cache;
	 * only a null field gets a fresh empty list.
	 */
	public ArrayList<Airline> getAirlines() {
		ArrayList<Airline>al = new ArrayList<Airline>();
		if (airlines != null) {
			al = airlines;
		}
		return al;
	}

	public int getRideCount() {
		int i = 0;
		if(account != null) {
			i = account.getRideCount();
		}
		return i;
		
	}
	
	/**
	 * Hands back the held account itself, or a new empty AccountData when none is held, in which
	 * case changes to the returned object are not kept.
	 */
	public AccountData getAccount() {
		AccountData ad = new AccountData();
		if(account != null) {
			ad = account;
		}
		
		return ad;
	}

	public int getUserId() {
		int id = 0;
		if(account != null) {
			id = account.getUserId();
		}
		return id;

	}

	public ArrayList<ProviderRideField> getProviderRideFields() {
		ArrayList<ProviderRideField> al = new ArrayList<ProviderRideField>();
		if(userInfo != null) {
			if(userInfo.getProviderRideFields() != null) {
				// The profile's list is cast to ArrayList and returned without copying.
				al = (ArrayList<ProviderRideField>) userInfo.getProviderRideFields();
			}
		}
		return al;
	}

	public UserInfo getUserProfile() {
		UserInfo ui = new UserInfo();
		if(userInfo != null) {
			ui = userInfo;
		}
		return ui;
	}
	
	public int getStatusCode() {
		int i = 0;
		if(account != null) {
			i = account.getStatusCode();
		}
		return i;

	}

	public String getAccountName() {
		String s = "";
		if(account != null) {
			s = account.getName();
		}
		return s;

	}

	public int getAccountLevel() {
		int level = 0;
		if(account != null) {
			level = account.getLevel();
		}
		return level;

	}

	public ArrayList<VehicleType> getVehicleTypes() {
		ArrayList<VehicleType> al = new ArrayList<VehicleType>();
		if(vehicleTypes != null) {
			al = vehicleTypes;
		}
		return al;

	}

	/**
	 * Unlike the other list getters, this one copies the enabled methods into a new list, so
	 * callers can change the result without touching the cache.
	 */
	public ArrayList<PaymentMethod> getPaymentMethods() {
		ArrayList<PaymentMethod> al = new ArrayList<PaymentMethod>();
		if (paymentMethods != null) {
			al.addAll(paymentMethods);
		}
		return al;
	}

	public String getProviderName() {
		String s = "";
		if(account != null) {
			s = account.getProviderName();
		}
		return s;

	}

	public String getReservationsPhoneNumber() {
		String s = "";
		if(account != null) {
			s = account.getReservationsPhoneNumber();
		}
		return s;

	}

	public String getDefaultVehicleTypeId() {
		String s = "";
		if(account != null) {
			s = account.getDefaultVehicleTypeId();
		}
		return s;
	}

	public int getRateDisplayOption() {
		int i = 0;
		if(account != null) {
			i = account.getRateDisplayOption();
		}
		return i;

	}

	public int getPendingCount() {
		int i = 0;
		if(account != null) {
			i = account.getPendingCount();
		}
		return i;

	}

	public ArrayList<Favorite> getMeetPoints() {
		ArrayList<Favorite> al = new ArrayList<Favorite>();
		if (meetPoints != null) {
			al = meetPoints;
		}
		return al;
	}

	public Coordinate getProviderDefaultLocation() {
		Coordinate co = new Coordinate();
		if (account != null) {
			// When an account is held, its own value is returned unchanged, null included; the new
			// Coordinate is only the fallback for a missing account.
			co = account.getProviderDefaultLocation();
		}
		return co;
	}

	public int getAccountType() {
		int i = 0;
		if (account != null) {
			i = account.getType();
		}
		return i;
	}

	public int getAccountScore() {
		int i = 0;
		if (account != null) {
			i = account.getScore();
		}
		return i;
		
	}

	public boolean isAccountActive() {
		boolean b = false;
		if (account != null) {
			b = account.isActive();
		}
		return b;
	}
	
	/**
	 * How Find A Car labels a vehicle marker (the provider's FindACarVehicleDisplayMethod): 0 the
	 * vehicle number, 1 nothing, any other value the number and the ETA.
	 */
	public int getMarkerInfoMode() {
		// A missing account also gives 0, which by the rule above labels markers with the vehicle
		// number.
		int i = 0;
		if (account != null) {
			i = account.getFindACarVehicleDisplayMethod();
		}
		return i;
	}

	/** 1 when a meet point is asked for at airport stops (MeetPointFieldActiveOption). */
	public int getMeetPointMode() {
		// A missing account reads as 0, so no meet point is asked for.
		int i = 0;
		if (account != null) {
			i = account.getMeetPointFieldActiveOption();
		}
		return i;
	}

	/** The provider's FlightInfoInputOption; 1 makes airline and flight number optional. */
	public int getOptionalFieldsMode() {
		// Without an account this returns 0, so airline and flight number are not made optional.
		int i = 0;
		if (account != null) {
			i = account.getFlightInfoInputOption();
		}
		return i;
	}

	/** 1 once a server airline list is held here (setAirlines), otherwise 0. */
	public int getLoadState() {
		// For example, a held list of 12 airlines gives 1, while a null list or an empty
		// setAirlines result gives 0.
		return (airlines != null && airlines.size() > 0) ? 1 : 0;
	}

	/** The provider's web site, shown as the company info page. */
	public String getCompanyInfoUrl() {
		String s = "";
		if (account != null) {
			s = account.getWebsiteAddress();
		}
		return s;
	}

	/**
	 * A non-static inner helper tied to this cache; it manages only the database file's version
	 * and schema.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// no tables are created here
		}

		// drops the old cache tables
		@Override
		public void onUpgrade(SQLiteDatabase db, int currentVersion, int upgradeVersion) {
			// IF EXISTS keeps each drop from failing when the table is already gone. Nothing is
			// recreated afterwards, because onCreate is empty.
			db.execSQL("DROP TABLE IF EXISTS \"cache_iride_data\"");
			db.execSQL("DROP TABLE IF EXISTS \"vehicle_types\"");
			db.execSQL("DROP TABLE IF EXISTS \"payment_method_types\"");
			db.execSQL("DROP TABLE IF EXISTS \"payment_method_configs\"");
			db.execSQL("DROP TABLE IF EXISTS \"provider_ride_field\"");
			db.execSQL("DROP TABLE IF EXISTS \"user_info\"");
			db.execSQL("DROP TABLE IF EXISTS \"airline_list\"");
			db.execSQL("DROP TABLE IF EXISTS \"airport_list\"");
			db.execSQL("DROP TABLE IF EXISTS \"meet_point_list\"");
		}
	}
}
