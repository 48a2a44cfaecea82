// Stand-in for Smart Lock's Credential (com.google.android.gms:play-services-auth 20.x): a saved
// sign-in, a password or a federated account, kept on the device by DeviceAccounts.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    private final String id;
    private final String name;
    private final Uri profilePictureUri;
    private final String password;
    private final String accountType;

    private Credential(String id, String name, Uri profilePictureUri, String password, String accountType) {
        this.id = id;
        this.name = name;
        this.profilePictureUri = profilePictureUri;
        this.password = password;
        this.accountType = accountType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountType() {
        return accountType;
    }

    /** A credential as DeviceAccounts keeps it. */
    public static Credential fromJson(JSONObject c) {
        // An id missing from the JSON becomes an empty string through optString; a missing name,
        // password or account type stays null, and the profile picture is always null.
        return new Credential(c.optString("id"), c.has("name") ? c.optString("name") : null, null,
                c.has("password") ? c.optString("password") : null,
                c.has("accountType") ? c.optString("accountType") : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(profilePictureUri, flags);
        dest.writeString(password);
        dest.writeString(accountType);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            return new Credential(in.readString(), in.readString(),
                    in.readParcelable(Uri.class.getClassLoader()), in.readString(), in.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String id;
        private String name;
        private Uri profilePictureUri;
        private String password;
        private String accountType;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setProfilePictureUri(Uri uri) {
            this.profilePictureUri = uri;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setAccountType(String accountType) {
            this.accountType = accountType;
            return this;
        }

        public Credential build() {
            if (password != null && accountType != null) {
                throw new IllegalStateException("Only one of password or accountType may be set");
            }
            return new Credential(id, name, profilePictureUri, password, accountType);
        }
    }
}
