package io.github.albenix.instaeclipse2.utils.users;

import io.github.albenix.instaeclipse2.utils.core.IgModels;

/** Reads from the host's user model. */
public final class UserUtils {
    private UserUtils() {}

    /**
     * The username of a host user model, or null when it is not one or has none. Goes through
     * IgModels, which uses the getter found for the user class or the model's hashed accessor.
     */
    public static String callUsernameGetter(Object user) {
        try {
            Object name = IgModels.read(user, "username");
            return name instanceof CharSequence && ((CharSequence) name).length() > 0 ? name.toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
