/*
 * Read-only view of the signed-in user, apart from the token. Every String getter turns a missing
 * value into an empty string and keeps it. Missing ints and booleans read as 0 and false.
 */
package ru.sylalio.library.model.native_classes;

/**
 * Parsed from the server's "user" object and stored as JSON by AuthPreferencesClient.
 */
public class User
{
    private int id;
    private String name;
    private String phone;
    private String email;
    private String token;
    private boolean auth;
    private boolean employee;
    private boolean subscription;

    public User()
    {}

    /**
     * Returns 0 when the parsed object had no id.
     */
    public int getId()
    {
        return id;
    }

    public String getName()
    {
        // Writes the empty string back into the field, so storing this object afterwards saves ""
        // instead of null.
        if (name == null) name = "";
        return name;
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

    public String getToken()
    {
        if (token == null) token = "";
        return token;
    }

    /**
     * The only setter, so a token can be put in place without parsing the user again.
     */
    public void setToken(String token)
    {
        this.token = token;
    }

    /**
     * auth, employee and subscription are false whenever the parsed object lacked them.
     */
    public boolean isAuth()
    {
        return auth;
    }

    public boolean isEmployee()
    {
        return employee;
    }

    public boolean getSubscription()
    {
        return subscription;
    }
}
