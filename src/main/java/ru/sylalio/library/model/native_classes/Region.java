/*
 * Serializable value object describing one region: its id, name and area, city centre coordinates,
 * support phone numbers, a pickup id and a minimum order amount. All fields are set together by
 * the constructor. The name and area getters never return null, while the other getters may return
 * null.
 */
package ru.sylalio.library.model.native_classes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

public class Region
    implements Serializable
{
    private int regionId;
    @Nullable
    private String region;
    @Nullable
    private String regionArea;
    @Nullable
    private Double cityCenterLatitude;
    @Nullable
    private Double cityCenterLongitude;
    @Nullable
    private String phoneSupport;
    @Nullable
    private String phoneSupportDisplay;
    @Nullable
    private String pickupId;
    /**
     * No setter exists, so this amount is fixed once the constructor has run.
     */
    private int minPiluliOrderAmount;

    public Region(int regionId, String region, String regionArea, Double cityCenterLatitude,
        Double cityCenterLongitude, String phoneSupport, String phoneSupportDisplay, String pickupId,
        int minPiluliOrderAmount
    )
    {
        this.regionId = regionId;
        this.region = region;
        this.regionArea = regionArea;
        this.cityCenterLatitude = cityCenterLatitude;
        this.cityCenterLongitude = cityCenterLongitude;
        this.phoneSupport = phoneSupport;
        this.phoneSupportDisplay = phoneSupportDisplay;
        this.pickupId = pickupId;
        this.minPiluliOrderAmount = minPiluliOrderAmount;
    }

    @Nullable
    public String getPickupId()
    {
        return pickupId;
    }

    public void setPickupId(@Nullable String pickupId)
    {
        this.pickupId = pickupId;
    }

    @Nullable
    public String getPhoneSupport()
    {
        return phoneSupport;
    }

    public void setPhoneSupport(@Nullable String phoneSupport)
    {
        this.phoneSupport = phoneSupport;
    }

    @Nullable
    public String getPhoneSupportDisplay()
    {
        return phoneSupportDisplay;
    }

    public void setPhoneSupportDisplay(@Nullable String phoneSupportDisplay)
    {
        this.phoneSupportDisplay = phoneSupportDisplay;
    }

    @Nullable
    public Double getCityCenterLatitude()
    {
        return cityCenterLatitude;
    }

    public void setCityCenterLatitude(@Nullable Double cityCenterLatitude)
    {
        this.cityCenterLatitude = cityCenterLatitude;
    }

    @Nullable
    public Double getCityCenterLongitude()
    {
        return cityCenterLongitude;
    }

    public void setCityCenterLongitude(@Nullable Double cityCenterLongitude)
    {
        this.cityCenterLongitude = cityCenterLongitude;
    }

    public int getRegionId()
    {
        return regionId;
    }

    /**
     * This setter and setRegion return this for chaining; the other setters return void.
     */
    public Region setRegionId(int regionId)
    {
        this.regionId = regionId;
        return this;
    }

    @NonNull
    public String getRegion()
    {
        // A null name is replaced by an empty string and written back, keeping the @NonNull
        // promise.
        if (region == null) region = "";
        return region;
    }

    @NonNull
    public String getRegionArea()
    {
        // Same null-to-empty fallback as getRegion, stored on first read.
        if (regionArea == null) regionArea = "";
        return regionArea;
    }

    public Region setRegion(@Nullable String region)
    {
        this.region = region;
        return this;
    }

    public int getMinPiluliOrderAmount()
    {
        return minPiluliOrderAmount;
    }
}
