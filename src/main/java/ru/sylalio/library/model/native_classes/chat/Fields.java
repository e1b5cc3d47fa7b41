/*
 * Holds the id, display name, phone, email and info of a chat user; Gson maps displayName to
 * display_name. The constructor is package-private, so instances are built inside this package, as
 * UserDetails does.
 */
package ru.sylalio.library.model.native_classes.chat;

import com.google.gson.annotations.SerializedName;

public class Fields
{
    private String id;
    @SerializedName("display_name")
    private String displayName;
    private String phone;
    private String email;
    private String info;

    Fields(String id, String displayName, String phone, String email, String info)
    {
        this.id = id;
        this.displayName = displayName;
        this.phone = phone;
        this.email = email;
        this.info = info;
    }

    public String getId()
    {
        if (id == null) id = "";
        return id;
    }

    public String getDisplayName()
    {
        if (displayName == null) displayName = "";
        return displayName;
    }

    public String getPhone()
    {
        if (phone == null) phone = "";
        return phone;
    }

    public String getEmail()
    {
        if (email == null) email = "";
        return email;
    }

    public String getInfo()
    {
        if (info == null) info = "";
        return info;
    }

    /**
     * Concatenates in a fixed order (display name, email, id, info, phone) with no separators and
     * nulls read as "": name "Ann", id "7", phone "123" with the rest missing gives "Ann7123".
     * Changing the order changes every hash built from it.
     */
    public String getStringToGenerateHash()
    {
        return getDisplayName() + getEmail() + getId() + getInfo() + getPhone();
    }
}
