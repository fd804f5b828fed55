package quarerio.manage;

import java.io.Serializable;

/**
 * The groups a user belongs to, as the UserSession model names its owner; nothing asks it for
 * more yet.
 */
public class UserSessions implements Serializable {
}
