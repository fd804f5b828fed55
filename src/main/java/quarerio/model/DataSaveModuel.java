/*
 * Lazily created shared holder for the user's group list and conversations, whose public fields
 * are read and set directly.
 */
package quarerio.model;

import java.util.List;

public class DataSaveModuel {
    public List<UserSession> listgroups;
    public List<UserConversation> conversations; //当前我所有的会话

    public static DataSaveModuel instance = null;

    public static DataSaveModuel getInstance() {
        if (instance == null) {
            instance = new DataSaveModuel();
        }
        return instance;
    }

}
