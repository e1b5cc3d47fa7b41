/*
 * Abstract contract for the signed-in user: whether one is authorized, reading the stored user
 * (null when none), and saving or updating it.
 */
package ru.sylalio.library.provider.preferences;

import android.support.annotation.Nullable;

import ru.sylalio.library.model.native_classes.User;

public abstract class AuthClient {

    public abstract boolean isUserAuthorized();

    @Nullable
    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract void updateUser(User user);
}
