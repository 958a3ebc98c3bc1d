/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook.share.model:GameRequestContent): what a
 * game request sends.
 */
package com.facebook.share.model;

public final class GameRequestContent {
    /**
     * Only SEND exists in this stub, while the SDK's ActionType also has ASKFOR and TURN.
     */
    public enum ActionType {
        SEND
    }

    private final String mMessage;
    private final String mTo;
    private final ActionType mActionType;
    private final String mData;

    private GameRequestContent(Builder builder) {
        mMessage = builder.mMessage;
        mTo = builder.mTo;
        mActionType = builder.mActionType;
        mData = builder.mData;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTo() {
        return mTo;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public String getData() {
        return mData;
    }

    public static class Builder {
        private String mMessage;
        private String mTo;
        private ActionType mActionType;
        private String mData;

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setTo(String to) {
            mTo = to;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder setData(String data) {
            mData = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
