/*
 * A Realm-stored postal address keyed by id. It builds display text in three layers: city and
 * street, then building, structure and block, then entrance, floor and apartment. Each layer trims
 * the one below before appending to it. Missing coordinates and region area are filled from the
 * entry in Constants.getRegions() whose id equals the region code in the default preferences.
 */
package ru.sylalio.library.model.realm_classes;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.native_classes.Region;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

public class AddressRealm extends RealmObject {

    @PrimaryKey
    private int id;
    private int cityId;
    private String cityName;
    private int streetId;
    private String streetName;
    private String building;
    private String construction;
    private String block;
    private int entrance;
    private int floor;
    private int apartment;
    private double latitude;
    private double longitude;
    private String comment;
    private Date timestamp;
    private String intercom;
    private String outputFromGoogleMaps;
    /**
     * Filled on demand by getRegionArea and then cached in this field.
     */
    private String regionArea;

    /**
     * Marks a coordinate as unset. Only latitude and longitude both equal to 0.0 count as missing.
     */
    private static final double NO_COORDINATE = 0.0d;


    /**
     * Sets four text fields to "" so they start non-null. isContainsRegioArea depends on this,
     * because it calls contains on outputFromGoogleMaps.
     */
    public AddressRealm(){
        setBuilding("");
        setIntercom("");
        setComment("");
        setOutputFromGoogleMaps("");

    }

    public void setRegionArea(String regionArea) {
        this.regionArea = regionArea;
    }

    public String getOutputFromGoogleMaps() {
        return outputFromGoogleMaps;
    }

    public void setOutputFromGoogleMaps(String outputFromGoogleMaps) {
        this.outputFromGoogleMaps = outputFromGoogleMaps;
    }

    /**
     * Возвращает адрес в формате "город, улица".
     *
     * @return Возвращает адрес в формате "город, улица"
     */
    public String getCityAndStreetAddress() {
        String address = getCityName();
        String streetName = getStreetName();

        // An empty street leaves the city alone. City "A" with no street gives "A ". City "A" and
        // street "B" give "A, B ". No city and street "B" give "B ".
        if (streetName.length() == 0) {
            address += "";
        } else if (address.length() > 0) {
            address += ", " + streetName;
        } else {
            address = streetName;
        }

        // The result always ends in one space, which is why getShortAddress trims it before
        // appending.
        return address.trim() + " ";
    }

    /**
     * Возвращает адрес в формате "..., 10, стр. 2, корп. 2".
     *
     * @return Возвращает адрес в формате "..., 10, стр. 2, корп. 2".
     */
    public String getShortAddress() {
        String building = getBuilding();
        String construction = getConstruction();
        String block = getBlock();

        String shortAddress = getCityAndStreetAddress().trim();

        // Each part is added only when non-empty. For "A, B" with building "10", no structure and
        // block "2", the result is "A, B, 10, корп. 2 ".
        if (building.length() > 0) {
            shortAddress += ", " + building;
        }

        if (construction.length() > 0) {
            shortAddress += ", стр. " + construction;
        }

        if (block.length() > 0) {
            shortAddress += ", корп. " + block;
        }

        return shortAddress.trim() + " ";
    }

    /**
     * Возвращает адрес в формате "…, подьезд 3, этаж 1234, кв./оф. 544"
     *
     * @return Возвращает адрес в формате "…, подьезд 3, этаж 1234, кв./оф. 544".
     */
    public String getFullAddress() {
        // A value of 0 means unset. The ternary passes "" through String.valueOf, so floor 0 gives
        // "" and is skipped, while floor 5 gives "5".
        String floor = String.valueOf(getFloor() != 0 ? getFloor() : "");
        String entrance = String.valueOf(getEntrance() != 0 ? getEntrance() : "");
        String apartment = String.valueOf(getApartment() != 0 ? getApartment() : "");

        String fullAddress = getShortAddress().trim();

        // Added in the order entrance, floor, apartment, with the entrance label written as
        // Unicode escapes. Unlike the other builders, the result has no trailing space.
        if (entrance.length() > 0) {
            fullAddress += ", \u043f\u043e\u0434\u044c\u0435\u0437\u0434 " + entrance;
        }

        if (floor.length() > 0) {
            fullAddress += ", этаж " + floor;
        }

        if (apartment.length() > 0) {
            fullAddress += ", кв./оф. " + apartment;
        }

        return fullAddress;
    }

    /**
     * Отдает координаты точки .
     * Если в БД не указаны координаты, то отдает координаты центра города
     *
     * @return Возвращает координаты точки
     */
    public LatLng getCoordinates() {
        // Both coordinates must be 0.0. A latitude of 0.0 alone is kept as a real value.
        if ((getLatitude() == NO_COORDINATE) && (getLongitude() == NO_COORDINATE)) {
            int cityCode = PreferencesFactory.getDefaultPreferences().getRegionCode();
            Region[] list = Constants.getRegions();
            // The loop does not stop at a match. If two regions share the code, the last one's
            // city centre wins. If none matches, the coordinates stay 0,0.
            for (int i = 0; i < list.length; i++) {
                if (list[i].getRegionId() == cityCode) {
                    // Writes the centre into the fields, so later calls see the coordinates as set
                    // and skip the lookup.
                    setLatitude(list[i].getCityCenterLatitude());
                    setLongitude(list[i].getCityCenterLongitude());
                }
            }
        }

        return new LatLng(getLatitude(), getLongitude());
    }

    private String getRegionArea() {

        // The lookup runs only while the field is null. Like getCoordinates, the last matching
        // region wins.
        if (regionArea == null) {

            Region[] list = Constants.getRegions();
            int regionCode = PreferencesFactory.getDefaultPreferences().getRegionCode();
            for (int i = 0; i < list.length; i++) {
                if (list[i].getRegionId() == regionCode) {
                    setRegionArea(list[i].getRegionArea());
                }
            }
        }

        // With no match the field becomes "". It is no longer null, so later calls skip the
        // lookup.
        if (regionArea == null) {
            regionArea = "";
        }

        return regionArea;
    }

    public boolean isContainsRegioArea() {
        String outputFromGoogleMaps = getOutputFromGoogleMaps();
        String regionArea = getRegionArea();

        // If the region area is "", String.contains returns true for any text.
        return outputFromGoogleMaps.contains(regionArea);

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        if (cityName == null) {
            // Returns "" without storing it, unlike the Loyalty getters, so the field stays null.
            return "";
        }

        return cityName;
    }

    public void setCityName(@Nullable String cityName) {
        this.cityName = cityName;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId(int streetId) {
        this.streetId = streetId;
    }

    public String getStreetName() {
        if (streetName == null) {
            return "";
        }

        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getBuilding() {
        if (building == null) {
            return "";
        } else if ("null".equals(building)) {
            return "";
        }

        return building;
    }

    public void setBuilding(@Nullable String building) {
        this.building = building;
    }

    public String getConstruction() {
        if (construction == null) {
            return "";
        }

        return construction;
    }

    public void setConstruction(String construction) {
        this.construction = construction;
    }

    public String getBlock() {
        if (block == null) {
            return "";
        }

        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public int getEntrance() {
        return entrance;
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getApartment() {
        return apartment;
    }

    public void setApartment(int apartment) {
        this.apartment = apartment;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getIntercom() {
        return intercom;
    }

    public void setIntercom(String intercom) {
        this.intercom = intercom;
    }
}
