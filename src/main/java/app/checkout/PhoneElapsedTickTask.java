/*
 * Counts seconds for the phone-number check: each Timer run adds one to the checkout's
 * elapsedSeconds, which its polling compares with the server's timeout.
 */
package app.checkout;

import java.util.TimerTask;

class PhoneElapsedTickTask extends TimerTask {
    final OrderCheckout checkout;

    PhoneElapsedTickTask(OrderCheckout checkout) {
        this.checkout = checkout;
    }

    @Override
    public void run() {
        checkout.elapsedSeconds++;
    }
}
