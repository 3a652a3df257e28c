/*
 * Lists the registration states of the API, each paired with a display text.
 */
package rpl.android.smartcard.api.obj;

public enum APIStatus {
    UNREGISTERED("Unregistered"),
    /**
     * The display text for ACTIVE is "Registered", not the constant's name, so code that compares
     * descriptions must use that wording.
     */
    ACTIVE("Registered"),
    PENDING("Pending"),
    CANCELLED("Cancelled"),
    EXPIRED("Expired"),
    RESTRICTED("Restricted");

    private String description;
    APIStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
