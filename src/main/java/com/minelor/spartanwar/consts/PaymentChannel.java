package com.minelor.spartanwar.consts;

/**
 * Store an order was paid through. value() is the number stored in the order_info table's
 * payment_channel column, so existing numbers must never change.
 */
public enum PaymentChannel {
    /**
     * Constants may be reordered, since value() is stored and ordinal() is not; each new channel
     * needs an unused number.
     */
    GOOGLE_PLAY(1);

    private final int value;

    PaymentChannel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Maps a stored value() back to its channel; returns null for an unknown number.
     */
    public static PaymentChannel valueOf(int value) {
        for (PaymentChannel channel : values()) {
            if (channel.value == value) {
                return channel;
            }
        }
        return null;
    }
}
