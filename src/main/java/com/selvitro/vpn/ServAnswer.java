/*
 * Data holders for a server reply: a data hash, a token, a premium flag, an upgrade mode and
 * server descriptions keyed by string. Each ServerDescription can nest its own map. The public
 * constructors start the strings empty and the maps empty, not null. Only a ServerDescription can
 * be sent through a Parcel.
 */
package com.selvitro.vpn;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ServAnswer {
    public int dataHash;
    public String token;
    public HashMap<String, ServerDescription> serversMap;
    public boolean premium;
    public int upgradeMode;

    public static class ServerDescription implements Parcelable {
        /**
         * Values meant for accessLevel.
         */
        public static final int SHARE_LEVEL = 0;
        public static final int PREMIUM_LEVEL = 1;
        public String name;
        public int dataHash;
        public String url;
        public String flagName;
        public int accessLevel;
        public int num;
        public String token;
        public HashMap<String, ServerDescription> serversMap;

        public ServerDescription() {
            serversMap = new HashMap<>();
            dataHash = 0;
            token = new String();
            num = 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only these four fields cross a parcel, in the order the private constructor reads
            // them back. dataHash, num, token and serversMap are not written. After unparcelling,
            // token and serversMap are null and the ints are 0. A new field must be added to both
            // methods in the same position.
            dest.writeString(name);
            dest.writeString(url);
            dest.writeString(flagName);
            dest.writeInt(accessLevel);
        }

        public static final Parcelable.Creator<ServerDescription> CREATOR = new Parcelable.Creator<ServerDescription>() {
            public ServerDescription createFromParcel(Parcel source) {
                return new ServerDescription(source);
            }

            public ServerDescription[] newArray(int size) {
                return new ServerDescription[size];
            }
        };

        private ServerDescription(Parcel source) {
            name = source.readString();
            url = source.readString();
            flagName = source.readString();
            accessLevel = source.readInt();
        }

    }

    public ServAnswer() {
        dataHash = 0;
        token = new String();
        serversMap = new HashMap<>();
    }
}
