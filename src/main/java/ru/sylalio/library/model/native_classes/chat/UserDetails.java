/*
 * Builds the user details sent to chat: it copies the user's id, name, phone and email plus extra
 * info into Fields, then stores a hash of Fields.getStringToGenerateHash computed with
 * clientHashSecret.
 */
package ru.sylalio.library.model.native_classes.chat;

import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.utils.CryptoUtils;

public class UserDetails
{
    private Fields fields;
    private String hash;

    public UserDetails(User user, String info, String clientHashSecret)
    {
        // The numeric user id is turned into text with String.valueOf, so id 42 becomes "42" in
        // the hashed string.
        fields = new Fields(String.valueOf(user.getId()), user.getName(), user.getPhone(), user.getEmail(), info);
        // The hash is computed once here; Fields has no setters, so it stays consistent with the
        // stored fields.
        hash = CryptoUtils.generateHashWithHmac256(fields.getStringToGenerateHash(), clientHashSecret);
    }

    public Fields getFields()
    {
        // If fields is null, a Fields with every value empty is created and kept; the hash is not
        // recomputed for it.
        if (fields == null) fields = new Fields("", "", "", "", "");
        return fields;
    }

    public String getHash()
    {
        return hash;
    }
}
