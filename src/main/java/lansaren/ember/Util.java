/*
 * Turns a possibly null principal into a name, returning "unknown" when there is no principal.
 */
package lansaren.ember;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Util {
    @Nonnull
    public static String getUserName(@Nullable Principal user) {
        if (user == null) {
            return "unknown";
        }

        return user.getName();
    }
}
