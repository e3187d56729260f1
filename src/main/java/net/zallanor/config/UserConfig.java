package net.zallanor.config;

/**
 * User information given to LoxilyLocalize.updateUserInfo.
 */
public class UserConfig {

    private final String userId;
    private final String userTags;

    private UserConfig(Builder builder) {
        this.userId = builder.userId;
        this.userTags = builder.userTags;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserTags() {
        return userTags;
    }

    public static class Builder {
        private String userId = "";
        private String userTags = "";

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * @param userTags comma-separated tags, e.g. "vip,beta"
         */
        public Builder setUserTags(String userTags) {
            this.userTags = userTags;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
