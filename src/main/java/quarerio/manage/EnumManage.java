package quarerio.manage;

/**
 * Names shared with the server; each is sent as its toString().
 */
public class EnumManage {
    public enum SessionType {
        p2p, group
    }

    /**
     * A member's roles are joined with ";" in one string.
     */
    public enum GroupRole {
        master, speaker, user
    }

    public enum UserStatus {
        active
    }
}
