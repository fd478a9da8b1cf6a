/*
 * Plain record of a payment option. id and name can be read back; template, rate, round and the
 * confirm-button flag are only set. The flag stored by setEnabled is reported through isActive.
 */
package app.data;

public class Payment {
    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public boolean isActive() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
