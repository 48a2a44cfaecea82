// Stand-in for Google Identity Services' BeginSignInRequest (com.google.android.gms:play-services-auth).
package com.google.android.gms.auth.api.identity;

/**
 * Immutable sign-in request built through nested builders; options left unset default to built,
 * unsupported password and ID-token options, and auto-select defaults to off.
 */
public final class BeginSignInRequest {
    private final PasswordRequestOptions passwordRequestOptions;
    private final GoogleIdTokenRequestOptions googleIdTokenRequestOptions;
    private final boolean autoSelectEnabled;

    private BeginSignInRequest(Builder b) {
        passwordRequestOptions = b.passwordRequestOptions;
        googleIdTokenRequestOptions = b.googleIdTokenRequestOptions;
        autoSelectEnabled = b.autoSelectEnabled;
    }

    public PasswordRequestOptions getPasswordRequestOptions() {
        return passwordRequestOptions;
    }

    public GoogleIdTokenRequestOptions getGoogleIdTokenRequestOptions() {
        return googleIdTokenRequestOptions;
    }

    public boolean isAutoSelectEnabled() {
        return autoSelectEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private PasswordRequestOptions passwordRequestOptions = PasswordRequestOptions.builder().build();
        private GoogleIdTokenRequestOptions googleIdTokenRequestOptions = GoogleIdTokenRequestOptions.builder().build();
        private boolean autoSelectEnabled;

        public Builder setPasswordRequestOptions(PasswordRequestOptions options) {
            passwordRequestOptions = options;
            return this;
        }

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            googleIdTokenRequestOptions = options;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean enabled) {
            autoSelectEnabled = enabled;
            return this;
        }

        public BeginSignInRequest build() {
            return new BeginSignInRequest(this);
        }
    }

    public static final class PasswordRequestOptions {
        private final boolean supported;

        private PasswordRequestOptions(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private boolean supported;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public PasswordRequestOptions build() {
                return new PasswordRequestOptions(supported);
            }
        }
    }

    public static final class GoogleIdTokenRequestOptions {
        private final boolean supported;
        private final String serverClientId;
        private final boolean filterByAuthorizedAccounts;

        private GoogleIdTokenRequestOptions(Builder b) {
            supported = b.supported;
            serverClientId = b.serverClientId;
            filterByAuthorizedAccounts = b.filterByAuthorizedAccounts;
        }

        public boolean isSupported() {
            return supported;
        }

        public String getServerClientId() {
            return serverClientId;
        }

        public boolean filterByAuthorizedAccounts() {
            return filterByAuthorizedAccounts;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Filtering by authorised accounts starts on, as in the library's builder, but this
         * builder takes no nonce or linked-account settings.
         */
        public static final class Builder {
            private boolean supported;
            private String serverClientId;
            private boolean filterByAuthorizedAccounts = true;

            public Builder setSupported(boolean supported) {
                this.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filter) {
                this.filterByAuthorizedAccounts = filter;
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return new GoogleIdTokenRequestOptions(this);
            }
        }
    }
}
