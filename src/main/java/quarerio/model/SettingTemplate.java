package quarerio.model;

/**
 * One item of the settings list; id tells the items apart.
 */
public class SettingTemplate {
    private int id;

    public SettingTemplate(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
