/*
 * Gson, through ApiClient's converter, fills these private fields by reflection from JSON keys
 * with the same names. Renaming a field therefore stops it receiving a value. showLogoDM stays
 * null when its key is absent.
 */
package app.model;

import java.io.Serializable;

/**
 * Data model for mapping **data** object from *init* endpoint response
 */
public class AppConfig implements Serializable {

    private static final long serialVersionUID = -8576480126719372227L;

    private String cdTenant;
    private String background;
    private String image;
    private Boolean showLogoDM;
    private String txtUrl;


    public String getBackground() {
        return background;
    }

    public String getImage() {
        return image;
    }

    public Boolean getShowLogoDM() {
        return showLogoDM;
    }

    public String getTxtUrl() {
        return txtUrl;
    }
}
