/*
 * Shows the device's contacts that have an e-mail address in a multiple-choice list and sends the
 * checked addresses to the backend's invite endpoint. onCreateView builds the list and loads
 * contacts at once when READ_CONTACTS is already granted; otherwise it asks for the permission,
 * and onRequestPermissionsResult loads them after a grant. mEmails and the adapter are filled in
 * the same order, so a checked row position maps straight to an address. onClick joins the checked
 * addresses and starts SendInviteTask, which makes a GET request off the main thread and reports
 * back through onInviteResult on the main thread.
 */
package com.selvitro.vpn.gui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galnevik.securevpn.gui.GuiUtils;
import com.galnevik.securevpn.gui.MainActivity;
import com.selvitro.vpn.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Lists the device's contacts that have an e-mail address. The chosen ones are sent with the
 * "token" argument to invite; on success the host is told and the screen closes.
 */
public class ContactListFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code that lets onRequestPermissionsResult tell the contacts request apart from any
     * other permission answer.
     */
    private static final int RC_READ_CONTACTS = 4548;
    /**
     * Milliseconds, used for both the connect and the read timeout of the invite request.
     */
    private static final int TIME_OUT = 5000;

    /**
     * Row i of the adapter always shows mEmails.get(i), because loadContacts adds to both
     * together; onClick depends on this to turn checked positions back into addresses.
     */
    private final ArrayList<String> mEmails = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mList;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup cont, final Bundle data) {
        final View v = inflater.inflate(R.layout.fragment_contacts, cont, false);
        mList = (ListView) v.findViewById(R.id.contacts_list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setEmptyView(v.findViewById(R.id.contacts_empty));
        // The multiple-choice row layout shows a check mark, which is how the user sees the checks
        // that CHOICE_MODE_MULTIPLE tracks.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        mList.setAdapter(mAdapter);
        v.findViewById(R.id.contacts_invite_btn).setOnClickListener(this);
        // MainFragment stays in the container below this screen.
        GuiUtils.makeOpaque(v);
        // Without the permission, loading waits for the answer in onRequestPermissionsResult
        // instead of querying now.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, RC_READ_CONTACTS);
        }
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was cancelled; mAdapter being null means the
        // view was never built, so there is nothing to fill.
        if (requestCode == RC_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && mAdapter != null) {
            loadContacts();
        }
    }

    private void loadContacts() {
        // Both are cleared so a second load, such as one after a late grant, keeps their positions
        // aligned and adds no duplicates.
        mEmails.clear();
        mAdapter.clear();
        final Cursor c = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.ADDRESS},
                null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC");
        // The query can return null; the list then stays empty and the empty view is shown.
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                final String name = c.getString(0);
                final String email = c.getString(1);
                // Blank addresses and repeats are skipped, so an address stored on two contacts
                // appears once, under the first name in alphabetical order.
                if (TextUtils.isEmpty(email) || mEmails.contains(email)) {
                    continue;
                }
                mEmails.add(email);
                // The row is "name", a line break, then "address"; a contact with no name shows
                // only the address.
                mAdapter.add(TextUtils.isEmpty(name) ? email : name + "\n" + email);
            }
        } finally {
            // Closing in finally frees the cursor even if adding a row throws.
            c.close();
        }
    }

    @Override
    public void onClick(final View v) {
        final ArrayList<String> chosen = new ArrayList<>();
        // Positions that were never checked read as false, and only positions below mEmails.size()
        // are looked at.
        final SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; i < mEmails.size(); i++) {
            if (checked.get(i)) {
                chosen.add(mEmails.get(i));
            }
        }
        // With nothing checked, a toast is shown and no request is made.
        if (chosen.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contacts_none_chosen, Toast.LENGTH_SHORT).show();
            return;
        }
        new SendInviteTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                getArguments().getString("token"), TextUtils.join(",", chosen));
    }

    private void onInviteResult(final boolean sent) {
        // The task can finish after the fragment was removed; without this check, getActivity()
        // would be null in the calls below.
        if (!isAdded()) {
            return;
        }
        if (!sent) {
            Toast.makeText(getActivity(), R.string.contacts_invite_failed, Toast.LENGTH_LONG).show();
            return;
        }
        ((FreeDataFragment.OnInviteSentCkeck) getActivity()).inviteIsSent();
        // Closing this screen shows MainFragment again, which stays in the container below it.
        getFragmentManager().popBackStack();
    }

    /** Params: token, comma-separated e-mails. Returns whether the backend answered 200. */
    private static final class SendInviteTask extends AsyncTask<String, Void, Boolean> {

        /**
         * A weak reference keeps the running request from holding the fragment in memory; if the
         * fragment is collected first, the result is simply dropped.
         */
        private final WeakReference<ContactListFragment> mFragment;
        private final String mBaseUrl;
        private final ProgressDialog mPrgDialog;

        SendInviteTask(final ContactListFragment fragment) {
            final Context context = fragment.getActivity();
            mFragment = new WeakReference<>(fragment);
            // The two %s are filled in doInBackground, the first with the token and the second
            // with the encoded address list.
            mBaseUrl = MainActivity.getTunOpt(context) + "invite?token=%s&emails=%s";
            // The dialog is built from the fragment's activity, so the task must be created while
            // the fragment is attached.
            mPrgDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            mPrgDialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            HttpsURLConnection connection = null;
            try {
                final URL url = new URL(String.format(mBaseUrl, params[0], URLEncoder.encode(params[1], "UTF-8")));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                // getResponseCode sends the request; any status other than 200 counts as a failed
                // invite.
                return connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The connection is still null when building the URL failed, so there is nothing
                // to disconnect.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean sent) {
            // The dialog is dismissed only while it is still showing.
            if (mPrgDialog.isShowing()) {
                mPrgDialog.dismiss();
            }
            // This is null when the fragment has already been collected; the outcome is then
            // ignored.
            final ContactListFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.onInviteResult(sent);
            }
        }
    }
}
