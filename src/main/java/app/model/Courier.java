/*
 * Holds one shipping option: id, name, estimation text, and a cost and a payment amount, each kept
 * twice, as an int and as a display String. Getters exist only for the String forms and for id,
 * name and estimation; the int values have setters only.
 */
package app.model;

public class Courier {
    private String id;
    private String name;
    private int cost;
    private String costStr;
    private String estimation;
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCostStr() {
        return this.costStr;
    }

    public void setCostStr(String costStr) {
        this.costStr = costStr;
    }

    public String getEstimation() {
        return this.estimation;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountStr() {
        return this.paymentAmountStr;
    }

    public void setPaymentAmountStr(String paymentAmountStr) {
        this.paymentAmountStr = paymentAmountStr;
    }
}
