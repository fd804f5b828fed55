/*
 * Wraps one device file path in a Serializable bean, with a getter and setter and no checks.
 */
package quarerio.entities;

import java.io.Serializable;

/**
 * A file picked on the device.
 */
public class LocalFileEntity implements Serializable {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

}
