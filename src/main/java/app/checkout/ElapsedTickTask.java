/*
 * Counts seconds for the customer-ID check: each Timer run adds one to the checkout's
 * elapsedSeconds.
 */
package app.checkout;

import java.util.TimerTask;

class ElapsedTickTask extends TimerTask {
    final OrderCheckout checkout;

    ElapsedTickTask(OrderCheckout checkout) {
        this.checkout = checkout;
    }

    @Override
    public void run() {
        checkout.elapsedSeconds++;
    }
}
