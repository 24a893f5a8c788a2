/*
 * Listener interfaces plus static entry points that start background tasks on AsyncTask's thread
 * pool executor, so several tasks can run at the same time instead of one after another.
 * FreeTraffOptions carries five flags, all false by default, and sends them through a Parcel as
 * one boolean array. Results come back through OnAuthListener, OnKeysDownloaded and OnQutoUpdated.
 * QuotaTask fills FreeTraffOptions from a JSON reply and calls OnQutoUpdated.
 */
package com.selvitro.vpn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

public class ServDataExchanger {

    public static class FreeTraffOptions implements Parcelable {

        public boolean showContacts;
        public boolean isRateTrafBrought;
        public boolean isMailTrafrought;
        public boolean isFbTrafrought;
        public boolean isTwTrafrought;

        public FreeTraffOptions() {
            showContacts = false;
            isRateTrafBrought = false;
            isMailTrafrought = false;
            isFbTrafrought = false;
            isTwTrafrought = false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Array order is the contract with the parcel constructor, which reads indices 0 to 4
            // in this same order.
            dest.writeBooleanArray(new boolean[]{showContacts,
                    isRateTrafBrought,
                    isMailTrafrought,
                    isFbTrafrought,
                    isTwTrafrought});
        }

        public static final Parcelable.Creator<FreeTraffOptions> CREATOR = new Parcelable.Creator<FreeTraffOptions>() {
            public FreeTraffOptions createFromParcel(Parcel source) {
                return new FreeTraffOptions(source);
            }

            public FreeTraffOptions[] newArray(int size) {
                return new FreeTraffOptions[size];
            }
        };

        private FreeTraffOptions(Parcel source) {
            // Length 5 must match the written array, because Parcel.readBooleanArray expects the
            // length that was written.
            boolean[] options = new boolean[5];
            source.readBooleanArray(options);
            showContacts = options[0];
            isRateTrafBrought = options[1];
            isMailTrafrought = options[2];
            isFbTrafrought = options[3];
            isTwTrafrought = options[4];

        }
    }

    /**
     * Interface definitions
     */
    public interface OnKeysDownloaded {
        void onKeysDownloaded(boolean success);
    }

    public interface OnQutoUpdated {
        /**
         * QuotaTask always passes 0 for myServersExpireIn and turns 0 or 1 JSON flags into the
         * booleans.
         */
        void onQuotaUpdated(String plan, int premium, String access, String data, boolean showUgrades, int promoPrice, FreeTraffOptions traffOptions, boolean adv, int myServersExpireIn);
    }

    public interface OnAuthListener {
        void onAuth(ServAnswer servAns);
    }

    public static void sendAuth(Context context, String login, String passw, String token, int dataHash, OnAuthListener l) {
        new AuthTask(context, login, passw, token, dataHash, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadKeys(Context context, String baseUrl, String token, OnKeysDownloaded l) {
        // With a null context no task starts and the listener is never called. sendAuth has no
        // such check.
        if (context == null) {
            return;
        }
        // baseUrl and token go to the task as execute parameters, in that order.
        new DownloadKeysTask(context, l).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, token);
    }

}
