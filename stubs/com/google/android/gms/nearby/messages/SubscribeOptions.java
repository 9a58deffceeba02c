// Stand-in for Google Play services Nearby Messages (com.google.android.gms:play-services-nearby, not
// served by any registry; Google has retired the Messages API).
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    final Strategy strategy;
    final MessageFilter filter;
    final SubscribeCallback callback;

    private SubscribeOptions(Strategy strategy, MessageFilter filter, SubscribeCallback callback) {
        this.strategy = strategy;
        this.filter = filter;
        this.callback = callback;
    }

    public static class Builder {
        private Strategy strategy = Strategy.DEFAULT;
        private MessageFilter filter = new MessageFilter.Builder().build();
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, filter, callback);
        }
    }
}
