/*
 * Assembles the checkout request from session choices, stored contact data, the first sorted user
 * address and the cart. The shipping id decides the path. "smacs:courier" takes the chosen day and
 * interval plus the address fields, and any other id with a confirmed point takes the point id and
 * pickup date. Shipping price combines the interval price, its free-from threshold and an
 * overweight surcharge based on cart weight. As a side effect the session promo is cleared after
 * being attached, so a later call reads the cleared promo.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Date;

import ru.sylalio.library.interactor.address.AddressInteractor;
import ru.sylalio.library.interactor.address.AddressInteractorImpl;
import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.native_classes.OrderDetails;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;

public class OrderManager{

	/**
	 * The sorted list's first entry is treated as the default address.
	 */
	private static final int FIRST_ADDRESS = 0;

	public static OrderDetails getOrderDetails(Context context){
		OrderDetails purchaseAndPointRealm = new OrderDetails();

		CartInteractor cartInteractor = CartInteractorImpl.getInstance();
		AddressInteractor addressInteractor = AddressInteractorImpl.getInstance();
		Preferences defaultPreferences = PreferencesFactory.getDefaultPreferences(context);
		SessionPreferences sessionPreferences = SessionPreferences.getInstance();

		//init data
		PointRealm confirmedDeliveryPoint = sessionPreferences.confirmedSelfDeliveryPoint;
		@Nullable AddressRealm defaultAddressRealm = null;
		// An empty list or any failure in the lookup leaves the default address null instead of
		// aborting.
		try{
			defaultAddressRealm = addressInteractor.getSortedUserAdresses().get(FIRST_ADDRESS);
		}catch(Exception ignore){}
		String comment = sessionPreferences.comment;
		String shipping_id = sessionPreferences.shipping_id;

		//init delivery
		double pickupPrice;
		// This stays zero unless a courier interval supplies a threshold. With zero, any positive
		// cart price gets only the overweight surcharge, which matches the other branch because
		// the base price is also zero then.
		double free_from = 0.0;

		//set delivery date and time
		if(shipping_id != null && sessionPreferences.shipping_id.equals("smacs:courier")){
			// Both indices and the day's date must be set. Otherwise no delivery window is sent,
			// the base price is zero and a note asking to clarify address and time is appended to
			// the comment.
			if(sessionPreferences.chosenDeliveryDayIndex != null && sessionPreferences.chosenDeliveryIntervalIndex != null
					&& sessionPreferences.chosenDeliveryDay.getDate() != null){
				Date time_from = sessionPreferences.chosenDeliveryInterval.getDateTimeFrom();
				Date time_to = sessionPreferences.chosenDeliveryInterval.getDateTimeTo();
				free_from = sessionPreferences.chosenDeliveryInterval.getFree_from();
				pickupPrice = sessionPreferences.chosenDeliveryInterval.getPrice();

				purchaseAndPointRealm.setTime_from(time_from);
				purchaseAndPointRealm.setTime_to(time_to);
				purchaseAndPointRealm.setDate(LangUtils.formatDateTo_yyyy_MM_dd(sessionPreferences.chosenDeliveryDay.getDate()));
			}else{
				comment += "Необходимо уточнить адрес и время доставки! ";
				pickupPrice = 0.0;
			}
		}else{
			pickupPrice = 0.0;
		}

		//set call interval
		if(sessionPreferences.operatorCallTime != null){
			purchaseAndPointRealm.setCallInterval(IntervalUtils.convertIntervalToHH_MM(sessionPreferences.operatorCallTime));
		}

		//set user data
		purchaseAndPointRealm.setUserName(defaultPreferences.getContactName());
		String phone = defaultPreferences.getContactPhone();
		// Keeps digits only, so "+1 (555) 010-2030" becomes "15550102030".
		purchaseAndPointRealm.setUserPhone(phone.replaceAll("[^\\d]", ""));
		purchaseAndPointRealm.setUserEmail(defaultPreferences.getContactEmail());

		//set address
		if(defaultAddressRealm != null && sessionPreferences.shipping_id.equals("smacs:courier"))
			purchaseAndPointRealm.setDeliveryAddress(defaultAddressRealm.getFullAddress());
		else if(confirmedDeliveryPoint != null)
			purchaseAndPointRealm.setDeliveryAddress(confirmedDeliveryPoint.getAddress());

		//set source and version
		purchaseAndPointRealm.setSource("android");
		purchaseAndPointRealm.setVersion(defaultPreferences.getBuildVersion());

		//shipping method
		purchaseAndPointRealm.setShipping_id(sessionPreferences.shipping_id);

		//set shipping price
		double overweightPrice = MathUtils.getOverweightPrice(sessionPreferences.overweight, cartInteractor.getCartWeight());
		// A free_from of -1.0 disables free delivery. Example: interval price 250, threshold 3000
		// and surcharge 100 give 100 for a 3500 cart and 350 for a 2000 cart. The int cast drops
		// fractions, so 349.9 becomes 349.
		if(cartInteractor.getCartPrice() > free_from && free_from != -1.0)
			purchaseAndPointRealm.setShipping_price((int)overweightPrice);
		else
			purchaseAndPointRealm.setShipping_price((int)(pickupPrice + overweightPrice));


		// Pickup data is sent only for a non-courier id with a confirmed point. Every other case
		// fills the street-level fields from the default address, so that branch expects one to
		// exist.
		boolean hasPickupDate =
				(sessionPreferences.shipping_id != null
						&& !sessionPreferences.shipping_id.equals("smacs:courier")
						&& confirmedDeliveryPoint != null);
		if(hasPickupDate){
			purchaseAndPointRealm.setShipping_point(String.valueOf(confirmedDeliveryPoint.getId()));
			if(sessionPreferences.selfDeliveryDate != null){
				// The pickup date is set only when the user picked one.
				purchaseAndPointRealm.setDate(LangUtils.formatDateTo_yyyy_MM_dd(sessionPreferences.selfDeliveryDate));
			}
		}else{
			purchaseAndPointRealm.setCity(defaultAddressRealm.getCityName());
			purchaseAndPointRealm.setCity_id(defaultAddressRealm.getCityId());
			purchaseAndPointRealm.setStreet(defaultAddressRealm.getStreetName());
			purchaseAndPointRealm.setStreet_id(defaultAddressRealm.getStreetId());

			purchaseAndPointRealm.setBuilding(defaultAddressRealm.getBuilding());
			purchaseAndPointRealm.setConstruction(defaultAddressRealm.getConstruction());
			purchaseAndPointRealm.setBlock(defaultAddressRealm.getBlock());
			purchaseAndPointRealm.setApartment(defaultAddressRealm.getApartment());
			purchaseAndPointRealm.setFloor(defaultAddressRealm.getFloor());
			purchaseAndPointRealm.setEntrance(defaultAddressRealm.getEntrance());
			purchaseAndPointRealm.setIntercom(defaultAddressRealm.getIntercom());
			purchaseAndPointRealm.setNeed_change(sessionPreferences.need_change);
		}

		//set products
		purchaseAndPointRealm.setProducts(cartInteractor.getCart());

		//set comment
		comment = comment.replace("\n", " ");
		comment = comment.replaceAll("\\W&&\\S", " ");
		purchaseAndPointRealm.setComment(comment);

		purchaseAndPointRealm.setPromo(sessionPreferences.promo);

		//clear session promo after attaching it to the order
		sessionPreferences.promo.clear();

		return purchaseAndPointRealm;
	}
}
