package app.model;

import java.io.Serializable;

/**
 * Data model for mapping object sent by *init* post request
 * The structure is
 * {
 *     "code": "..."
 * }
 */
public class InitRequest  implements Serializable {

    private static final long serialVersionUID = 106568050985010444L;

    // codice dominio/client
    private String code;

    /**
     * Class Constructor
     * @param code
     */
    public InitRequest(String code) {
        this.code = code;
    }
}
