/*
 * Runs a map screen for choosing a pickup point. It puts one marker per PointRealm on an embedded
 * Google map and shows the chosen point's address, hours, phone, metro line and card-payment icon.
 * On confirm it writes the point and shipping fields into SessionPreferences and finishes the
 * activity. onCreateView wires the views and buttons and creates the map fragment; setData may run
 * before or after it, and it only redraws once the map fragment exists. All map work runs inside
 * getMapAsync callbacks, and a LocationListener serves the custom location button until a fix
 * arrives or the fragment is destroyed.
 */
package ru.sylalio.library.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;

import ru.sylalio.library.R;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.Region;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;

public class SelfDeliveryMapPickerFragment extends Fragment {
  private double latitude;
  private double longitude;
  private RealmResults<PointRealm> pointRealms;
  private HashMap<String, Date> selfdeliveryDates;
  private PointRealm selectedPoint;
  private SupportMapFragment supportMapFragment;
  /**
   * Rebuilt by setMarkers on every redraw; selectPoint looks points up here, so a point absent
   * from the current list selects nothing.
   */
  private HashMap<PointRealm, Marker> markers = new HashMap<>();
  private TextView confirm, selfdeliveryDate;
  private View detailsContainer, grayLine, selfdeliveryContainer;
  /**
   * Set by onFragmentSelected; hideKeyboard does nothing while this is false.
   */
  private boolean isFragmentSelected;
  private TextView address;
  private TextView openHours;
  private TextView phone;
  private ImageView pointMetroLogo;
  private TextView pointNameView;
  private ImageView payByCardImg;
  private ImageView btnCurrentLocation;
  private ImageView btnZoomOut;
  private ImageView btnZoomIn;

  private EventsAbstract eventSender;

  private SessionPreferences sp;
  /**
   * Read from the intent extra "callFromMenu" in onCreateView; when true the confirm button stays
   * hidden and selectMarker never shows it.
   */
  private boolean isCalledFromMenu = false;
  private LocationManager locationManager;
  /**
   * Track which providers reported disabled, so the toast appears only once both GPS and network
   * have done so.
   */
  private boolean isGpsDisabled = false;
  private boolean isNetworkDisabled = false;

  /**
   * Registered for single updates in showCurrentLocation; a fix moves the camera through
   * showLocation, which also unregisters this listener.
   */
  private LocationListener locationListener = new LocationListener() {
    public void onLocationChanged(Location location) {
      showLocation(location);
    }

    public void onProviderDisabled(String provider) {
      if (provider.equals(LocationManager.GPS_PROVIDER)) {
        isGpsDisabled = true;
      }
      if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
        isNetworkDisabled = true;
      }
      // Both flags are reset after the toast, so the next pair of disable events can raise it
      // again.
      if (isGpsDisabled && isNetworkDisabled) {
        Toast toast = Toast.makeText(getActivity(), "Местоположение не может быть определено",
          Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        isGpsDisabled = false;
        isNetworkDisabled = false;
      }
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  };

  /**
   * Called before onCreateView, supportMapFragment is still null, so the data is only stored and
   * onCreateView's setSelfDeliveryPoints draws it later. Once the view exists it redraws the
   * markers; with exactly one point its details are shown at once, otherwise the details panel is
   * hidden. Returns this for chaining.
   */
  public SelfDeliveryMapPickerFragment setData(RealmResults<PointRealm> pointRealms, @Nullable HashMap<String, Date> selfdeliveryDates,
    PointRealm selectedPoint) {
    this.pointRealms = pointRealms;
    this.selfdeliveryDates = selfdeliveryDates;
    this.selectedPoint = selectedPoint;
    if (supportMapFragment == null) {
      return this;
    }
    setSelfDeliveryPoints();
    if (pointRealms != null && pointRealms.size() == 1) {
      showPointDetails(pointRealms.get(0));
    } else {
      detailsContainer.setVisibility(View.GONE);
    }

    return this;
  }

  /**
   * Clears the session selection and hides the details and confirm button; used on a tap on empty
   * map and in menu mode.
   */
  private void selectNothing() {
    sp.selectedSelfDeliveryPoint = null;
    detailsContainer.setVisibility(View.GONE);
    if (confirm != null) {
      confirm.setVisibility(View.GONE);
    }
  }

  /**
   * Acts only when setMarkers has already made a marker for this point; the actual selection then
   * runs in the map-ready callback.
   */
  public void selectPoint(PointRealm pointRealm) { // выделение точки на карте и показ её данных
    if (markers.get(pointRealm) != null) {
      supportMapFragment.getMapAsync(googleMap -> selectMarker(googleMap, markers.get(pointRealm)));
    }
  }

  public void onFragmentSelected(boolean isSelected) {
    isFragmentSelected = isSelected;
    hideKeyboard();
  }

  /**
   * The name line becomes "metroName, pointName" when a valid metro is attached, otherwise just
   * the point name. The metro color is prefixed with "#", so a stored "FF0000" parses as #FF0000;
   * Color.parseColor throws IllegalArgumentException on a value it cannot parse.
   */
  private void showPointDetails(PointRealm pointRealm) {
    String metro;
    address.setText(pointRealm.getAddress());
    openHours.setText(pointRealm.getTimeSchedule());
    phone.setText(pointRealm.getPhone());
    metro = pointRealm.getName();
    if (pointRealm.getMetro() != null && pointRealm.getMetro()
      .isValid()) {
      metro = pointRealm.getMetro()
        .getName() + ", " + metro;
      pointMetroLogo.setVisibility(View.VISIBLE);
      int metroColor = Color.parseColor("#" + pointRealm.getMetro()
        .getColor());
      pointMetroLogo.setColorFilter(metroColor);
    } else {
      pointMetroLogo.setVisibility(View.GONE);
    }
    pointNameView.setText(metro);
    // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift between
    // cash-only and card points.
    payByCardImg.setVisibility(pointRealm.isCash_only()
      ? View.INVISIBLE
      : View.VISIBLE);
    detailsContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Requires a marker tagged with its PointRealm, as setMarkers does; anything else throws. Stores
   * the point as the session selection, shows the confirm button tagged with the point unless in
   * menu mode, shows the pickup date if known, and zooms to 16 on the marker.
   */
  private void selectMarker(GoogleMap googleMap, Marker marker) {
    if (marker == null) {
      throw new RuntimeException("Null marker");
    }
    if (!(marker.getTag() instanceof PointRealm)) {
      throw new RuntimeException("Incorrect marker tag");
    }
    PointRealm pointRealm = (PointRealm) marker.getTag();
    showPointDetails(pointRealm);
    sp.selectedSelfDeliveryPoint = pointRealm;
    if (confirm != null && !isCalledFromMenu) {
      confirm.setVisibility(View.VISIBLE);
      confirm.setTag(pointRealm);
    }
    // Dates are keyed by the point id as a decimal string, e.g. id 42 looks up "42". Id 0, a null
    // map or a missing entry leaves this empty, which hides the date row and gray line.
    String availableDate = "";
    if (selfdeliveryDates != null) {
      int pointId = pointRealm.getId();
      if (pointId != 0) {
        Date date;
        date = selfdeliveryDates.get(String.valueOf(pointId));
        if (date != null) {
          availableDate = LangUtils.pickupDateToText(date);
        }
      }
    }
    if (!availableDate.isEmpty()) {
      selfdeliveryDate.setText(availableDate);
      grayLine.setVisibility(View.VISIBLE);
      selfdeliveryContainer.setVisibility(View.VISIBLE);
    } else {
      grayLine.setVisibility(View.GONE);
      selfdeliveryContainer.setVisibility(View.GONE);
    }
    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 16.f));

  }

  /**
   * Центрирует карту по средним координатам точек, а при нескольких метках
   * подгоняет масштаб так, чтобы все метки были видны.
   */
  private void centerAndZoomMapByMarkers(RealmResults<PointRealm> addresses, HashMap<PointRealm, Marker> markers,
    GoogleMap googleMap) {
    // Returns early on an empty list because average() would be empty and getAsDouble would throw.
    // Example: points at latitudes 55.70 and 55.80 give a center latitude of 55.75.
    if (addresses.size() == 0) {
      return;
    }
    double avgLat = Stream.of(addresses)
      .mapToDouble(PointRealm::getLatitude)
      .average()
      .getAsDouble();
    double avgLon = Stream.of(addresses)
      .mapToDouble(PointRealm::getLongitude)
      .average()
      .getAsDouble();
    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(avgLat, avgLon), 16.f));
    // With one marker the camera stays on that point at zoom 16; with more, a second animation
    // fits all marker positions with 50 px padding and replaces the first.
    if (markers.size() > 1) {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      for (Marker marker : markers.values()) {
        builder.include(marker.getPosition());
      }
      googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }
  }

  public SelfDeliveryMapPickerFragment setSelfDeliveryPoints() {
    hideKeyboard();  // скрыть клавиатуру
    // Each call clears the map and registers fresh marker and map click listeners, replacing those
    // from the previous call. selectedPoint is applied only after the markers exist, so
    // selectPoint can find it.
    supportMapFragment.getMapAsync(googleMap -> {     // результат асинхронного задания загрузки карты
      googleMap.clear();    // очистка предыдущих меток точек самовывоза
      // setMarkers fills both this returned map and the markers field with the same pairs.
      HashMap<PointRealm, Marker> markers = setMarkers(googleMap, pointRealms);
      // An empty or null point list stops here, before any click listeners are set.
      if (markers.size() == 0) {
        return;
      }
      centerAndZoomMapByMarkers(pointRealms, markers, googleMap);
      googleMap.setOnMarkerClickListener(marker -> {
        selectMarker(googleMap, marker);
        eventSender.send(EventCategory.SELFDELIVERY, "map_select");
        return true;
      });
      if (selectedPoint != null) {
        selectPoint(selectedPoint);
      }
      googleMap.setOnMapClickListener(latLng -> selectNothing());
    });
    return this;
  }

  private void hideKeyboard() {
    // Any exception is swallowed, e.g. a NullPointerException when the fragment has no activity.
    if (!isFragmentSelected) {
      return;
    }
    try {
      View view = getActivity().getCurrentFocus();
      if (view != null) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    } catch (Exception e) {
      // Nothing to do
    }
  }

  /**
   * The markers field is emptied first so it never holds markers from the previous list;
   * googleMap.clear in the caller has already removed them from the map. A null list yields an
   * empty result.
   */
  private HashMap<PointRealm, Marker> setMarkers(GoogleMap googleMap, RealmResults<PointRealm> pointRealms) {
    markers.clear();
    HashMap<PointRealm, Marker> markersResult = new HashMap<>();
    if (pointRealms == null) {
      return markersResult;
    }

    Marker marker;
    for (PointRealm pointRealm : pointRealms) {
      marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(pointRealm.getLatitude(),
        pointRealm.getLongitude()))
        .title(pointRealm.getName()));
      marker.setTag(pointRealm);
      marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_small));
      markers.put(pointRealm, marker);
      markersResult.put(pointRealm, marker);
    }
    return markersResult;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Fields that depend on the session and analytics singletons are set here, so setData and
    // setSelfDeliveryPoints must not touch them before this runs.
    sp = SessionPreferences.getInstance();
    eventSender = EventsImpl.getInstance();
    View view = inflater.inflate(R.layout.self_delivery_map_picker, container, false);

    detailsContainer = view.findViewById(R.id.details);
    address = view.findViewById(R.id.point_address);
    openHours = view.findViewById(R.id.open_hours);
    phone = view.findViewById(R.id.point_phone);
    pointMetroLogo = view.findViewById(R.id.point_metro_logo);
    pointNameView = view.findViewById(R.id.point_name);
    payByCardImg = view.findViewById(R.id.pay_by_card);
    confirm = view.findViewById(R.id.confirm_point);
    grayLine = view.findViewById(R.id.gray_line);
    selfdeliveryContainer = view.findViewById(R.id.selfdelivery_container);
    selfdeliveryDate = view.findViewById(R.id.selfdelivery_date);
    btnZoomIn = view.findViewById(R.id.zoom_in);
    btnZoomOut = view.findViewById(R.id.zoom_out);
    btnCurrentLocation = view.findViewById(R.id.current_location);
    // In menu mode delivery dates are dropped and any earlier selection is cleared, so the screen
    // only shows points.
    isCalledFromMenu = getActivity().getIntent()
      .getBooleanExtra("callFromMenu", false);
    if (isCalledFromMenu) {
      confirm.setVisibility(View.GONE);
      selfdeliveryDates = null;
      selectNothing();
    }
    int regionFromDefaultPrefs = PreferencesFactory.getDefaultPreferences(getActivity())
      .getRegionCode();
    final Region[] REGIONS = Constants.getRegions();
    // центр города текущего региона, иначе координаты по умолчанию
    for (int i = 0; i < REGIONS.length; i++) {
      if (REGIONS[i].getRegionId() == regionFromDefaultPrefs) {
        latitude = REGIONS[i].getCityCenterLatitude();
        longitude = REGIONS[i].getCityCenterLongitude();
        break;
      } else {
        latitude = 55.758056;
        longitude = 37.749722;
      }
    }

    if (confirm != null) {
      confirm.setOnClickListener(v -> {
        // The point comes from the confirm button's tag set in selectMarker. shipping_id takes the
        // pickup id of the matching region, with the last match winning if several share the id,
        // and the price is zero before the activity closes.
        sp.confirmedSelfDeliveryPoint = (PointRealm) confirm.getTag();
        sp.deliveryTimestamp = new Date();
        for (Region REGION : REGIONS) {
          if (REGION.getRegionId() == regionFromDefaultPrefs) {
            sp.shipping_id = REGION.getPickupId();
          }
        }
        sp.shipping_price = 0;
        eventSender.send(EventCategory.SELFDELIVERY, "select_address_pressed");
        getActivity().finish();
      });
    }

    // A new map fragment is created on each onCreateView; getMapAsync callbacks run once the map
    // is ready even though the commit is asynchronous.
    FragmentManager fm = getChildFragmentManager();
    supportMapFragment = SupportMapFragment.newInstance();
    fm.beginTransaction()
      .replace(R.id.map_container, supportMapFragment)
      .commit();
    // Starts at the region center with zoom 9; camera moves from setSelfDeliveryPoints may come
    // later and override this.
    supportMapFragment.getMapAsync(googleMap -> {
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 9f));
      // стандартная кнопка "моё местоположение" скрыта, используется своя
      googleMap.getUiSettings()
        .setMyLocationButtonEnabled(false);
    });

    btnZoomIn.setOnClickListener(v -> supportMapFragment.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.zoomIn())));

    btnZoomOut.setOnClickListener(v -> supportMapFragment.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.zoomOut())));

    btnCurrentLocation.setOnClickListener(v -> {
      showCurrentLocation();
      eventSender.send(EventCategory.SELFDELIVERY, "user_location_pressed");
    });

    // Draws points that setData stored before the view existed.
    setSelfDeliveryPoints(); // вызов функции отображения
    if (pointRealms != null && pointRealms.size() == 1) {
      showPointDetails(pointRealms.get(0));
    }
    eventSender.trackScreen("SelfDeliveryMapPickerFragment");
    return view;
  }

  /**
   * Only asks for permission; showCurrentLocation must be called again after a grant for the
   * location to appear.
   */
  private void requestLocationPermissions() {
    if (getActivity() != null) {
      String[] permissions =
        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
      ActivityCompat.requestPermissions(getActivity(), permissions, Constants.REQUEST_LOCATION_PERMISSION_CODE);
    }
  }

  /**
   * Needs either fine or coarse permission. The last known fix is tried from GPS, then network,
   * then passive, and shown at once; single updates from GPS and network then refine it, and the
   * first to arrive moves the camera and unregisters the listener for both.
   */
  public void showCurrentLocation() { //реализация функции отображения текущей локации пользователя
    supportMapFragment.getMapAsync(googleMap -> {
      if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
        requestLocationPermissions();
        return;
      }
      googleMap.setMyLocationEnabled(true);
      locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
      Location currentLocation;
      currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      if (currentLocation == null) {
        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }
      if (currentLocation == null) {
        currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      }
      // A null looper makes the callbacks run on the calling thread's looper, here the main
      // thread.
      locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
      locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);

      if (currentLocation != null) {
        showLocation(currentLocation);
      }
    });
  }

  /**
   * Zooms to 13 on the fix. locationManager is assigned in showCurrentLocation before any path
   * reaches here.
   */
  private void showLocation(Location currentLocation) {    // отображение текущей локации пользователя на карте
    double currentLatitude = currentLocation.getLatitude();
    double currentLongitude = currentLocation.getLongitude();
    supportMapFragment.getMapAsync(googleMap ->
      googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLatitude, currentLongitude),
        13f)));
    locationManager.removeUpdates(locationListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (locationManager != null) {
      locationManager.removeUpdates(locationListener);
    }
  }
}
