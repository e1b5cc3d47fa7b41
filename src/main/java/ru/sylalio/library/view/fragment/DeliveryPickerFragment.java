/*
 * Lets the user choose a delivery address on a Google map or by text search, fill in building and
 * apartment details, and store the result as the user's address. The map camera drives the flow:
 * each time it stops moving, its target is reverse-geocoded through FetchAddressUtils and the
 * result is merged into the shared addressLocal and shown in the details block. Text search (typed
 * query, Enter key or a picked list item) goes through Geocoder to coordinates and moves the
 * camera, which then fires the same idle handler; isAddressFromSearch tells that handler to keep
 * the searched street and take only the building parts from the map. The current-location button,
 * and startup with an empty address, use the most accurate last known location or request a single
 * location update. The select button validates the building field, copies the detail fields into
 * addressLocal, saves it and finishes the host activity.
 */
package ru.sylalio.library.view.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.Spannable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.address.AddressInteractor;
import ru.sylalio.library.interactor.address.AddressInteractorImpl;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CityRealm;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.DecoratorUtils;
import ru.sylalio.library.utils.FetchAddressUtils;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.OnAddressListener;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.adapter.AddressesRecycleAdapter;
import ru.sylalio.library.view.custom.CustomTextWatcher;

/**
 * onBackPressed is not a Fragment callback. It returns true when it handled the press itself, so
 * the caller should fall back to default back handling only on false.
 */
public class DeliveryPickerFragment extends Fragment {
    /**
     * Matched in onRequestPermissionsResult for the combined fine and coarse location request made
     * in getAndShowCurrentLocation.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * validateFields rejects building text shorter than this, which with a value of 1 means empty
     * text.
     */
    public static final int MIN_BUILDING_LENGTH = 1;
    /**
     * Zoom level used whenever the camera jumps or animates to a chosen point.
     */
    public static final int MAP_ANIMATION_ZOOM = 16;
    public static final boolean TOAST_ENABLED = true;
    public static final boolean TOAST_DISABLED = false;
    /**
     * Queries shorter than this show search history instead. For example, "L" shows history and
     * "Le" runs findAddress.
     */
    private final int MIN_SEARCH_REQUEST_LENGTH = 2;

    private View rootView;

    private SupportMapFragment supportMapFragment;
    private LocationManager lm;

    private RecyclerView recyclerView;
    private ImageButton clearSearchButton;
    private AddressesRecycleAdapter adapter;
    private EditText inputAddress;

    View addrDetailsContainer;
    private TextView addrLabel;
    private View addrLabelBackground;
    private View selectAddressButton;
    private View darkPlate;
    private EditText building;
    private EditText construction;
    private EditText block;
    private EditText entrance;
    private EditText floor;
    private EditText apartment;
    private EditText code;
    private TextView address;
    /**
     * Insertion order, building through code, is the cycle that moveFocusForward and moveFocusBack
     * walk through.
     */
    private List<EditText> editTextViews;
    /**
     * Address being edited, saved in selectAddressClicked. Once it is non-null,
     * getLocalMutableAddress returns this same instance, so the later reassignments keep mutating
     * one object.
     */
    AddressRealm addressLocal;
    /**
     * Set just before the camera moves to a geocoded search hit. The next camera-idle callback
     * reads it once and clears it.
     */
    boolean isAddressFromSearch;
    /**
     * Set by fillAddressDetailsBlock before it writes map-derived text into the input, so the text
     * watcher skips running a search for that text. It is cleared when the input gains focus.
     */
    private boolean isAddressFromMap;
    /**
     * Last toast shown, kept so a new reverse-geocode result can cancel it.
     */
    Toast toast;
    private SessionPreferences sp;
    private AddressInteractor addressInteractor;
    EventsAbstract eventSender;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delivery_picker, container, false);

        // Assigned before getAddressLocal, which uses the interactor to load an existing address
        // by id.
        addressInteractor = AddressInteractorImpl.getInstance();
        sp = SessionPreferences.getInstance();
        addressLocal = getAddressLocal();
        eventSender = EventsImpl.getInstance();

        // Must run before showAddressOnMap, which calls getMapAsync on the map fragment that
        // initViews creates.
        initViews();
        showAddressOnMap();

        eventSender.trackScreen("DeliveryPickerMapFragment");
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // Acts only when both fine and coarse location are granted. A cancelled dialog
                // gives an empty array and is ignored. Passing false skips the check that location
                // services are switched on.
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    getAndShowCurrentLocation(false);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private AddressRealm getAddressLocal() {
        // -1 means no stored address, and it is also used when there is no host activity.
        int addressId = -1;
        if (getActivity() != null)
            addressId = getActivity().getIntent().hasExtra("address_id") ? getActivity().getIntent().getExtras().getInt("address_id") : -1;
        if (addressId != -1) {
            // On first creation addressLocal is still null, so this builds a new AddressRealm with
            // the stored id and copies the loaded fields into it. For example, an intent with
            // address_id 7 edits a copy of address 7.
            return getLocalMutableAddress(addressInteractor.getAdressById(addressId));
        } else {
            return new AddressRealm();
        }
    }

    private void initViews() {
        setViewsAndButtons();
        setMapFragment();
        setSearchResultsRecycler();
        setAddressInputField();
        setAddressDetailsBlock();
    }

    private void showAddressOnMap() {
        // Three cases. An empty address locates the device 1500 ms later without the
        // location-services check. An address with text but 0,0 coordinates is geocoded from its
        // text. Otherwise the camera jumps, without animation, to the stored coordinates.
        if (isAddressEmpty(addressLocal)) {
            new Handler().postDelayed(() -> getAndShowCurrentLocation(false), 1500);
        } else if (!isAddressEmpty(addressLocal) && addressLocal.getLatitude() == 0 && addressLocal.getLongitude() == 0) {
            searchByAddressTextAndShowOnMap();
        } else {
            supportMapFragment.getMapAsync(googleMap ->
                    googleMap.moveCamera(CameraUpdateFactory
                            .newLatLngZoom(addressLocal.getCoordinates(), MAP_ANIMATION_ZOOM)));
        }
    }

    private void setViewsAndButtons() {
        addrLabel = (TextView) rootView.findViewById(R.id.address_label);
        addrLabelBackground = rootView.findViewById(R.id.address_label_background);
        addrDetailsContainer = rootView.findViewById(R.id.address_details_container);
        ImageView zoomIn = (ImageView) rootView.findViewById(R.id.zoom_in);
        ImageView zoomOut = (ImageView) rootView.findViewById(R.id.zoom_out);
        ImageView currentLocationButton = (ImageView) rootView.findViewById(R.id.current_location);
        selectAddressButton = rootView.findViewById(R.id.select_address_button);

        // Each button animates the zoom by one level once the map is ready.
        zoomIn.setOnClickListener((View view) -> supportMapFragment.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.zoomIn())));
        zoomOut.setOnClickListener((View view) -> supportMapFragment.getMapAsync(googleMap -> googleMap.animateCamera(CameraUpdateFactory.zoomOut())));
        // true marks a user request: it requires GPS and network providers to be on, and otherwise
        // opens a settings dialog.
        currentLocationButton.setOnClickListener((View view) -> getAndShowCurrentLocation(true));
        selectAddressButton.setOnClickListener((View view) -> selectAddressClicked());
    }

    private void setMapFragment() {
        // A new map fragment is created for every view creation and placed in map_container
        // through the child fragment manager. getMapAsync callbacks run once the map is ready.
        supportMapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, supportMapFragment).commit();

        supportMapFragment.getMapAsync(googleMap -> {
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Fires after every camera movement ends, including programmatic moves from
            // showLocation and moveCamera. Addresses from search, from current location and from
            // dragging are therefore all resolved in this one place.
            googleMap.setOnCameraIdleListener(() -> {

                addrLabel.setText("");
                addrLabel.setVisibility(View.VISIBLE);
                addrLabelBackground.setVisibility(View.VISIBLE);
                darkPlate.setVisibility(View.GONE);
                selectAddressButton.setVisibility(View.VISIBLE);

                // Display fine-precision address for camera target position
                LatLng target = googleMap.getCameraPosition().target;
                // A 0,0 target is treated as an unset camera, so no lookup is made.
                if (target.latitude == 0
                        && target.longitude == 0) return;

                Location location = new Location("location");
                location.setLatitude(target.latitude);
                location.setLongitude(target.longitude);

                // The result arrives asynchronously and may come after the fragment has lost its
                // activity, which is why the branches below check getActivity.
                FetchAddressUtils.fetchAddress(getActivity(), location, new OnAddressListener() {
                    @Override
                    public void onAddressFetches(AddressRealm addressFromMap) {
                        if (toast != null) toast.cancel();

                        // Coordinates always come from the camera target, whichever branch
                        // follows.
                        addressLocal.setLatitude(target.latitude);
                        addressLocal.setLongitude(target.longitude);

                        // Read and cleared before branching so that one search hit influences only
                        // this single callback.
                        boolean fromSearch = isAddressFromSearch;
                        isAddressFromSearch = false;
                        // After a search with a known city, the searched city and street are kept
                        // and only building, construction and block are taken from the map result.
                        // The details are refreshed and analytics are skipped.
                        if (fromSearch && addressLocal.getCityId() > 0) {
                            addressLocal.setBuilding(addressFromMap.getBuilding());
                            addressLocal.setConstruction(addressFromMap.getConstruction());
                            addressLocal.setBlock(addressFromMap.getBlock());
                            fillAddressDetailsBlock(addressLocal);
                            isAddressFromSearch = false;
                            return;
                        } else if (addressFromMap != null && addressFromMap.getCityId() > 0) {
                            addressLocal = getLocalMutableAddress(addressFromMap);
                            fillAddressDetailsBlock(addressLocal);
                        } else if (addressLocal.isContainsRegioArea()) {
                            addressLocal = getLocalMutableAddress(addressFromMap);
                            fillAddressDetailsBlock(addressLocal);
                            if (getActivity() != null) {
                                toast = Toast.makeText(getActivity(), "Адрес и время доставки уточнит оператор", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } else {
                            // Anything else clears the building fields, hides the details block,
                            // shows a centered toast and logs reverse_geocode_failed with the
                            // current short address.
                            if (getActivity() != null) {
                                clearAdressDetails();
                                addrDetailsContainer.setVisibility(View.GONE);
                                toast = Toast.makeText(getActivity(), "Доставка не может быть осуществлена по указанному адресу", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                eventSender.send(EventCategory.MAP, "reverse_geocode_failed", addressLocal.getShortAddress());
                            }
                        }
                        // Reached only by the non-search branches, including the failure branch. A
                        // street failure is logged when the result's city has streets but no
                        // street id was resolved; parsing_ok is then sent in every case.
                        if (getActivity() != null) {
                            CityRealm fetchedCityLocal = RealmClientFactory.getRealmClient().getCityById(addressFromMap.getCityId());
                            if (fetchedCityLocal != null && fetchedCityLocal.getStreets() != null
                                    && fetchedCityLocal.getStreets().size() > 0 && addressFromMap.getStreetId() == 0) {
                                eventSender.send(EventCategory.MAP, "reverse_geocode_failed", "Street fetching failed: " + addressLocal.getShortAddress());
                            }
                            eventSender.send(EventCategory.MAP, "parsing_ok", addressLocal.getShortAddress());
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        // A pending search hit still fills the details from the searched address,
                        // because the map lookup gave nothing to merge.
                        if (isAddressFromSearch) {
                            fillAddressDetailsBlock(addressLocal);
                            isAddressFromSearch = false;
                        }
                        if (getActivity() != null) {
                            toast = Toast.makeText(getActivity(), "Проблема с Интернет-соединением, пожалуйста, попробуйте еще раз", Toast.LENGTH_LONG);
                            toast.show();
                            eventSender.send(EventCategory.MAP, "parsing_failed", addressLocal.getShortAddress());
                        }
                    }
                });
            });

            // Any camera movement hides the label and details until the next idle callback redraws
            // them.
            googleMap.setOnCameraMoveStartedListener(reason -> {
                addrLabel.setVisibility(View.GONE);
                addrLabelBackground.setVisibility(View.GONE);
                addrDetailsContainer.setVisibility(View.GONE);
            });
        });
    }

    private void setSearchResultsRecycler() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.address_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AddressesRecycleAdapter();

        // Picking the entry that already matches the input text geocodes it right away. Setting
        // the text then re-runs the text watcher, and the item is merged into addressLocal. An
        // empty item locates the device. An item with a building is geocoded. An item without a
        // building only fills the input and leaves the map where it is.
        adapter.setOnItemClickListener(address -> {
            if (address.getShortAddress().trim().equals(inputAddress.getText().toString().trim())) {
                searchByAddressTextAndShowOnMap();
            }
            inputAddress.setText(address.getShortAddress());
            inputAddress.setSelection(inputAddress.getText().length());
            addressLocal = getLocalMutableAddress(address);
            if (isAddressEmpty(address)) {
                clearSearchButton.setVisibility(View.GONE);
                hideKeyboard();
                getAndShowCurrentLocation(true);
            } else if (addressLocal.getBuilding().length() > 0) {
                searchByAddressTextAndShowOnMap();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void setAddressInputField() {
        // Uses the same view id as addrLabel, so inputAddress and addrLabel refer to one view.
        inputAddress = (EditText) rootView.findViewById(R.id.address_label);
        clearSearchButton = (ImageButton) rootView.findViewById(R.id.btn_clear_search);
        // Emptying the text makes the text watcher reset the list to history when the list is
        // visible.
        clearSearchButton.setOnClickListener(v -> {
            inputAddress.setText("");
            clearSearchButton.setVisibility(View.GONE);
        });

        inputAddress.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Gaining focus switches to search mode. It hides the details, shows the list with
        // history, and re-enables text searches by clearing isAddressFromMap.
        inputAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                isAddressFromMap = false;
                addrDetailsContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                showSearchHistory();
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        });

        inputAddress.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one Enter press geocodes once. Returning true
            // consumes the key.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                searchByAddressTextAndShowOnMap();
                return true;
            }
            return false;
        });

        inputAddress.addTextChangedListener(new CustomTextWatcher(inputAddress) {
            public void textWasChanged() {
                String currentText = inputAddress.getText().toString();
                // The clear button is shown only while there is text and the field is on screen.
                if (currentText.length() > 0 && addrLabel.isShown()) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                }
                // Searches only for queries of the minimum length that were typed rather than
                // filled from the map. Matches are shown and the query is queued for history; no
                // matches empties the list.
                if (currentText.length() >= MIN_SEARCH_REQUEST_LENGTH && !isAddressFromMap) {
                    RealmResults<AddressRealm> addressesList = addressInteractor.findAddress(currentText);
                    if (addressesList.size() > 0) {
                        showSearchResults(addressesList, currentText);
                        addressInteractor.addToSearchHistoryAfterDelay(currentText);
                    } else {
                        adapter.clear();
                    }
                } else {
                    adapter.clear();
                    // History is reloaded only while the list is visible, so a short query in a
                    // hidden list just clears the adapter.
                    if (recyclerView.getVisibility() == View.VISIBLE)
                        showSearchHistory();
                }
            }
        });
    }

    private void setAddressDetailsBlock() {
        darkPlate = rootView.findViewById(R.id.dark_plate);
        address = (TextView) rootView.findViewById(R.id.address);
        building = (EditText) rootView.findViewById(R.id.adr_building);
        construction = (EditText) rootView.findViewById(R.id.adr_construction);
        block = (EditText) rootView.findViewById(R.id.adr_block);
        entrance = (EditText) rootView.findViewById(R.id.adr_entrance);
        floor = (EditText) rootView.findViewById(R.id.adr_floor);
        apartment = (EditText) rootView.findViewById(R.id.adr_apartment);
        code = (EditText) rootView.findViewById(R.id.adr_code);
        ImageView leftButton = (ImageView) rootView.findViewById(R.id.adr_left_button);
        ImageView rightButton = (ImageView) rootView.findViewById(R.id.adr_right_button);
        TextView readyButton = (TextView) rootView.findViewById(R.id.adr_ready_button);

        // Order here defines the focus cycle used by the arrow buttons.
        editTextViews = new ArrayList<>();
        editTextViews.add(building);
        editTextViews.add(construction);
        editTextViews.add(block);
        editTextViews.add(entrance);
        editTextViews.add(floor);
        editTextViews.add(apartment);
        editTextViews.add(code);

        leftButton.setOnClickListener((View view) -> moveFocusBack());
        rightButton.setOnClickListener((View view) -> moveFocusForward());
        // Both the ready button and a tap on the dark overlay end editing of the detail fields.
        readyButton.setOnClickListener((View view) -> handleAddress());
        darkPlate.setOnClickListener((View view) -> handleAddress());

        // Shared by every detail field: it shows plain text while a field is focused and decorated
        // text once focus leaves. Views that are not detail fields are ignored.
        View.OnFocusChangeListener listener = (View v, boolean hasFocus) -> {
            DecoratorUtils.Hint hintText;
            int id = v.getId();
            // Resource ids are not constant in a library module, so no switch here
            if (id == R.id.adr_building) {
                hintText = DecoratorUtils.Hint.BUILDING;
            } else if (id == R.id.adr_construction) {
                hintText = DecoratorUtils.Hint.CONSTRUCTION;
            } else if (id == R.id.adr_block) {
                hintText = DecoratorUtils.Hint.BLOCK;
            } else if (id == R.id.adr_entrance) {
                hintText = DecoratorUtils.Hint.ENTRANCE;
            } else if (id == R.id.adr_floor) {
                hintText = DecoratorUtils.Hint.FLOOR;
            } else if (id == R.id.adr_apartment) {
                hintText = DecoratorUtils.Hint.APARTMENT;
            } else if (id == R.id.adr_code) {
                hintText = DecoratorUtils.Hint.CODE;
            } else {
                return;
            }
            EditText editText = (EditText) v;
            int hintLength = hintText.toString().length();
            if (hasFocus) {
                selectAddressButton.setVisibility(View.GONE);
                darkPlate.setVisibility(View.VISIBLE);
                String addressText = editText.getText().toString();
                // Removes the first hintLength characters, which is the hint only when the text
                // starts with it. Text equal to the bare hint is left unchanged.
                if (addressText.contains(hintText.toString()) && addressText.length() > hintLength) {
                    editText.setText(addressText.substring(hintLength));
                    editText.setSelection(editText.getText().length());
                }
            } else {
                String text = editText.getText().toString();
                // On blur, whitespace-only text becomes empty, so no hint is shown. Text "5" in
                // the floor field becomes the floor hint span around 5.
                if (text.trim().length() == 0) {
                    editText.setText("");
                } else {
                    editText.setText(DecoratorUtils.buildSpanString(hintText, text));
                }
            }
        };

        building.setOnFocusChangeListener(listener);
        construction.setOnFocusChangeListener(listener);
        block.setOnFocusChangeListener(listener);
        entrance.setOnFocusChangeListener(listener);
        floor.setOnFocusChangeListener(listener);
        apartment.setOnFocusChangeListener(listener);
        code.setOnFocusChangeListener(listener);

        // The done action on the last field ends editing just as the ready button does.
        code.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleAddress();
                return true;
            }
            return false;
        });
    }

    private void moveFocusForward() {
        // If no detail field has focus, nothing changes. From code, the last field, focus wraps to
        // building.
        for (int i = 0; i < editTextViews.size(); i++) {
            if (getActivity().getCurrentFocus() == editTextViews.get(i)) {
                int nextIndex = i < editTextViews.size() - 1 ? i + 1 : 0;
                editTextViews.get(nextIndex).requestFocus();
                break;
            }
        }
    }

    private void moveFocusBack() {
        // Mirrors moveFocusForward: from building, the first field, focus wraps to code.
        for (int i = 0; i < editTextViews.size(); i++) {
            if (getActivity().getCurrentFocus() == editTextViews.get(i)) {
                int nextIndex = i > 0 ? i - 1 : editTextViews.size() - 1;
                editTextViews.get(nextIndex).requestFocus();
                break;
            }
        }
    }

    /**
     * Clearing each field's focus runs the shared blur listener, which re-adds the hint decoration
     * to every field.
     */
    private void handleAddress() {
        darkPlate.setVisibility(View.GONE);
        hideKeyboard();
        selectAddressButton.setVisibility(View.VISIBLE);
        for (EditText editText : editTextViews) {
            editText.clearFocus();
        }
    }

    /**
     * Merges the argument into addressLocal, or into a new object carrying the argument's id when
     * addressLocal is null, and returns that object. The argument is only read. City, street,
     * building, construction, block, comment and the Google Maps output are always overwritten.
     * Entrance, floor, apartment and intercom are filled only when the target's value is 0 or
     * empty, so a user's apartment 12 survives a map result with apartment 0. Coordinates are
     * copied only when nonzero, and the timestamp only when non-null.
     */
    final AddressRealm getLocalMutableAddress(AddressRealm addressRealm) {
        AddressRealm address = new AddressRealm();
        if (addressLocal == null) {
            address.setId(addressRealm.getId());
        } else {
            address = addressLocal;
        }
        address.setCityId(addressRealm.getCityId());
        address.setCityName(addressRealm.getCityName());
        address.setStreetId(addressRealm.getStreetId());
        address.setStreetName(addressRealm.getStreetName());
        address.setBuilding(addressRealm.getBuilding());
        address.setConstruction(addressRealm.getConstruction());
        address.setBlock(addressRealm.getBlock());
        if (address.getEntrance() == 0) {
            address.setEntrance(addressRealm.getEntrance());
        }
        if (address.getFloor() == 0) {
            address.setFloor(addressRealm.getFloor());
        }
        if (address.getApartment() == 0) {
            address.setApartment(addressRealm.getApartment());
        }
        if (address.getIntercom().length() == 0) {
            address.setIntercom(addressRealm.getIntercom());
        }
        if (addressRealm.getLatitude() != 0) {
            address.setLatitude(addressRealm.getLatitude());
        }
        if (addressRealm.getLongitude() != 0) {
            address.setLongitude(addressRealm.getLongitude());
        }
        address.setComment(addressRealm.getComment());
        address.setOutputFromGoogleMaps(addressRealm.getOutputFromGoogleMaps());
        if (addressRealm.getTimestamp() != null) {
            address.setTimestamp(addressRealm.getTimestamp());
        }
        return address;
    }


    final void fillAddressDetailsBlock(AddressRealm address) {
        // Only building, construction and block are cleared first. Entrance, floor, apartment and
        // code keep their text unless the new address has a positive or nonempty value for them.
        clearAdressDetails();
        addrDetailsContainer.setVisibility(View.VISIBLE);
        this.address.setText(address.getCityAndStreetAddress());
        // Set before the input text changes, so the text watcher it triggers does not start a
        // search.
        isAddressFromMap = true;
        inputAddress.setText(address.getShortAddress());

        if (address.getBuilding().length() > 0) {
            building.setText(DecoratorUtils.buildSpanString(DecoratorUtils.Hint.BUILDING, address.getBuilding()));
        }
        if (address.getConstruction().length() > 0) {
            construction.setText(DecoratorUtils.buildSpanString(DecoratorUtils.Hint.CONSTRUCTION, address.getConstruction()));
        }
        if (address.getBlock().length() > 0) {
            block.setText(DecoratorUtils.buildSpanString(DecoratorUtils.Hint.BLOCK, address.getBlock()));
        }
        if (address.getEntrance() > 0) {
            Spannable span = DecoratorUtils.buildSpanString(DecoratorUtils.Hint.ENTRANCE, String.valueOf(address.getEntrance()));
            entrance.setText(span);
        }
        if (address.getFloor() > 0) {
            Spannable span = DecoratorUtils.buildSpanString(DecoratorUtils.Hint.FLOOR, String.valueOf(address.getFloor()));
            floor.setText(span);
        }
        if (address.getApartment() > 0) {
            Spannable span = DecoratorUtils.buildSpanString(DecoratorUtils.Hint.APARTMENT, String.valueOf(address.getApartment()));
            apartment.setText(span);
        }
        if (address.getIntercom().length() > 0) {
            code.setText(DecoratorUtils.buildSpanString(DecoratorUtils.Hint.CODE, address.getIntercom()));
        }
    }

    /**
     * The other detail fields are left as they are, keeping user-entered entrance, floor,
     * apartment and code across map moves.
     */
    final void clearAdressDetails() {
        building.setText("");
        construction.setText("");
        block.setText("");
    }

    /**
     * An address counts as empty only when city, street and building are all empty. Coordinates
     * alone do not make it non-empty.
     */
    private boolean isAddressEmpty(AddressRealm address) {
        return address.getCityName().length() == 0 &&
                address.getStreetName().length() == 0 &&
                address.getBuilding().length() == 0;
    }

    public boolean onBackPressed() {
        // With the search list open, back closes search and shows the details block again instead
        // of leaving the screen.
        if (recyclerView.isShown()) {
            inputAddress.setText("");
            clearSearchButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            addrDetailsContainer.setVisibility(View.VISIBLE);
            addrLabel.clearFocus();
            return true;
        }

        // With any detail field focused, back ends editing instead of leaving the screen.
        if (building.isFocused()
                || construction.isFocused() || block.isFocused() || entrance.isFocused()
                || floor.isFocused() || apartment.isFocused() || code.isFocused()) {
            handleAddress();
            return true;
        }

        return false;
    }

    private void searchByAddressTextAndShowOnMap() {
        // Clearing focus fires the input's focus listener, which hides the results list.
        inputAddress.clearFocus();
        clearSearchButton.setVisibility(View.GONE);
        hideKeyboard();

        // When the texts match, both sides of the choice equal the input text, so the geocoder
        // always receives the current input.
        if (addressLocal != null) {
            Geocoder geocoder = new Geocoder(getActivity());
            try {
                String addressLocalText = addressLocal.getShortAddress();
                String inputAddressText = inputAddress.getText().toString();
                String addressText = addressLocalText.equals(inputAddressText) ? addressLocalText : inputAddressText;
                // Asks for at most one match. The flag is set before the camera moves, so the idle
                // handler treats the move as a search hit.
                List<Address> addrList = geocoder.getFromLocationName(addressText, 1);
                if (addrList != null && addrList.size() > 0) {
                    isAddressFromSearch = true;
                    showLocation(addrList.get(0).getLatitude(), addrList.get(0).getLongitude());
                } else {
                    // No match, or an IOException from the geocoder, only logs geocode_failed. The
                    // map and the details stay unchanged.
                    eventSender.send(EventCategory.MAP, "geocode_failed");
                }
            } catch (IOException ex) {
                eventSender.send(EventCategory.MAP, "geocode_failed");
            }
        }
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            // The soft keyboard is hidden only when a view in the activity has focus, since the
            // window token is taken from that view.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void showSearchResults(RealmResults<AddressRealm> addressesList, String currentText) {
        recyclerView.smoothScrollToPosition(0);
        // Results replace the list contents without the history header. The query is passed to the
        // adapter along with them.
        adapter.setData(addressesList).setRequest(currentText).removeHeader().notifyDataSetChanged();
    }

    private void showSearchHistory() {
        recyclerView.smoothScrollToPosition(0);
        RealmResults<AddressRealm> addressesList = addressInteractor.getSearchHistory();
        // History is shown with a header and an empty request string.
        adapter.setData(addressesList).setRequest("").addHeader().notifyDataSetChanged();
    }

    private void getAndShowCurrentLocation(boolean isCommitedByUser) {
        clearSearchButton.setVisibility(View.GONE);

        supportMapFragment.getMapAsync(googleMap -> {

            // Without both location permissions, both are requested, and a grant re-enters here
            // with isCommitedByUser false.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                googleMap.setMyLocationEnabled(true);

                lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                // Automatic calls skip the service check. User calls need GPS and network
                // providers on, and otherwise a settings dialog opens.
                if (!isCommitedByUser || isLocationServiceEnabled(lm)) {
                    Location location = getLastKnownLocation(lm);
                    if (location != null) {
                        // The flag is cleared so the coming idle callback uses the map result
                        // rather than the searched street.
                        isAddressFromSearch = false;
                        showLocation(location.getLatitude(), location.getLongitude());
                    } else {
                        // With no cached fix, single updates are requested and locationListener
                        // moves the camera when a fix arrives.
                        requestLocationSingleUpdate(lm);
                    }
                } else {
                    NotificationUtils.showDialogAllowsChangeGPSSettings(getActivity());
                }
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE);
            }
        });
        // Logged on every call, including automatic ones at startup and after a permission grant.
        // Any exception from the analytics call is swallowed.
        try {
            eventSender.send(EventCategory.MAP, "user_location_pressed");
        } catch (Exception ex) { }
    }

    /**
     * Picks the most accurate cached fix, meaning the smallest accuracy radius, among enabled
     * providers. For example, GPS at 20 m wins over network at 500 m. Returns null without
     * permissions or cached fixes.
     */
    private Location getLastKnownLocation(LocationManager lm) {
        Location result = null;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            List<String> providers = lm.getProviders(true);
            for (String provider : providers) {
                Location l = lm.getLastKnownLocation(provider);
                if (l == null) continue;
                if (result == null || l.getAccuracy() < result.getAccuracy()) {
                    result = l;
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Registers the same listener for one update on each enabled provider; a null looper means the
     * calling thread's looper. It returns null in every case, because the fix is delivered through
     * locationListener.
     */
    private Location requestLocationSingleUpdate(LocationManager lm) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            List<String> providers = lm.getProviders(true);
            for (String provider : providers) {
                lm.requestSingleUpdate(provider, locationListener, null);
            }
            return null;
        }
        return null;
    }

    /**
     * true only when both GPS and network providers are enabled. An exception from either check
     * counts as disabled.
     */
    private boolean isLocationServiceEnabled(LocationManager lm) {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) { /*ignore*/ }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) { /*ignore*/ }
        return (gpsEnabled && networkEnabled);
    }

    private void showLocation(double lat, double lng) {
        // Building fields are cleared so stale values do not show before the idle callback fills
        // in the new address.
        clearAdressDetails();
        supportMapFragment.getMapAsync(googleMap -> {
            googleMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(lat, lng), MAP_ANIMATION_ZOOM));
        });

        // Removing updates here cancels the single-update requests still pending on other
        // providers, so a later fix cannot move the camera again.
        if (lm != null && locationListener != null) {
            lm.removeUpdates(locationListener);
        }
    }

    /**
     * The first fix from any provider cancels all registrations and then moves the camera. A
     * provider enabled later gets its own single-update request.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (lm != null && locationListener != null) {
                lm.removeUpdates(locationListener);
            }
            showLocation(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lm.requestSingleUpdate(provider, locationListener, null);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void selectAddressClicked() {
        String errors = validateFields();
        // Errors end with newlines, and trim removes the last one before the messages are shown
        // together.
        if (errors.length() > 0 && getActivity() != null) {
            toast = Toast.makeText(getActivity(), errors.trim(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Choosing an address resets the delivery time: the timestamp is set to now and the chosen
        // day and interval indexes are cleared.
        sp.deliveryTimestamp = new Date();
        sp.chosenDeliveryDayIndex = null;
        sp.chosenDeliveryIntervalIndex = null;

        // Field values are copied into addressLocal before the region code is set and the address
        // is saved.
        saveFieldsValues();

        int regioArea = PreferencesFactory.getDefaultPreferences().getRegionCode();
        addressLocal.setRegionArea(String.valueOf(regioArea));

        addressInteractor.setUserAddress(addressLocal);

        eventSender.send(EventCategory.MAP, "select_address_pressed", addressLocal.getShortAddress());

        // Closes the host activity once the address is stored.
        getActivity().finish();
    }

    /**
     * Returns newline-terminated messages. An empty string means the fields are valid.
     */
    private String validateFields() {
        String errors = "";
        String buildingValue = building.getText().toString();
        entrance.getText().toString();
        floor.getText().toString();
        apartment.getText().toString();

        if (buildingValue.length() < MIN_BUILDING_LENGTH) {
            errors += "Необходимо ввести номер дома\n";
        }
        // For text longer than four characters, only the part from index 4 is checked, and it is
        // an error when none of those characters is a digit 1 to 9. "12345" passes, while "12340"
        // and "1234a" fail.
        if (buildingValue.length() > 4 && buildingValue.substring(4).matches("[^1-9]+")) {
            errors += "Некорректный номер дома\n";
        }

        return errors;
    }

    private void saveFieldsValues() {
        // removeHint strips the decoration, so only the values are stored.
        String building = DecoratorUtils.removeHint(this.building.getText().toString());
        String construction = DecoratorUtils.removeHint(this.construction.getText().toString());
        String block = DecoratorUtils.removeHint(this.block.getText().toString());
        // Text that does not parse as an integer, including empty text, leaves 0. For example, "3"
        // stores 3 and "" stores 0.
        int entrance = 0;
        try {
            entrance = Integer.parseInt(DecoratorUtils.removeHint(this.entrance.getText().toString()));
        } catch (NumberFormatException ex) {
        }
        int floor = 0;
        try {
            floor = Integer.parseInt(DecoratorUtils.removeHint(this.floor.getText().toString()));
        } catch (NumberFormatException ex) {
        }
        int apartment = 0;
        try {
            apartment = Integer.parseInt(DecoratorUtils.removeHint(this.apartment.getText().toString()));
        } catch (NumberFormatException ex) {
        }
        String intercom = DecoratorUtils.removeHint(this.code.getText().toString());
        addressLocal.setBuilding(building);
        addressLocal.setConstruction(construction);
        addressLocal.setBlock(block);
        addressLocal.setEntrance(entrance);
        addressLocal.setFloor(floor);
        addressLocal.setApartment(apartment);
        addressLocal.setIntercom(intercom);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending single-update registration so the listener is not called after the
        // fragment is destroyed.
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
    }
}
