/*
 * Mutable record for one payment option: code, name, template, rate, round value and two flags.
 * Getters exist for code, name and the disabled flag; template, rate, round and confirmButton have
 * setters only.
 */
package app.model;

public class PaymentMethod {
    private String code;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    private boolean disabled;

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return this.name;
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

    public boolean isDisabled() {
        return this.disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
