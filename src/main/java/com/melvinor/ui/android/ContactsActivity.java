/*
 * Shows the contacts that have a pop assigned, in a list where each row opens, plays or removes
 * that contact's pop. Each onResume starts a LoadContentThread, and onPause cancels it. The thread
 * reads the contacts from ContactsManager and looks up their names and lookup keys in the system
 * contacts provider. It sorts the contacts, puts the "everyone" contact first, and hands the list
 * and a details map keyed by contact id to onLoadContactsDone on the UI thread.
 * ContactsListAdapter then binds rows from that same list and map, and deleting a row clears the
 * pop-in in ContactsManager and removes the contact from that list.
 */
package com.melvinor.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinor.ImageLoader;
import com.melvinor.PopsApp;
import com.melvinor.api.content.GetPopGroups;
import com.melvinor.app.R;
import com.melvinor.common.CancelableThread;
import com.melvinor.common.Logger;
import com.melvinor.common.contacts.ContactsManager;
import com.melvinor.common.contacts.PopsContact;
import com.melvinor.common.data.DefaultPop;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;
import com.melvinor.ui.utils.FontUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;

public class ContactsActivity extends BaseActivity {

    private TextView mNoPopsYet;
    private ListView mList;

    /**
     * Set by loadContent on each resume and cancelled and cleared in onPause.
     */
    private LoadContentThread mLoadContentThread;

    /**
     * Rebuilt on each non-empty load; unbindContact removes deleted contacts through it.
     */
    private ContactsListAdapter mContactsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up and their listeners attached only when the base activity reports
        // it is initialized.
        if (isInitialized()) {
            setContentView(R.layout.activity_contacts);
            TextView title = (TextView) findViewById(R.id.title);
            title.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
            mNoPopsYet = (TextView) findViewById(R.id.no_pops_yet);
            mNoPopsYet.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
            mList = (ListView) findViewById(R.id.contacts);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's getItem returns the PopsContact for the row, so the cast
                    // matches what the adapter holds.
                    PopsContact pc = (PopsContact) parent.getItemAtPosition(position);
                    onContactClicked(pc);
                }
            });
            initSetButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, so pop-ins changed on other screens show up when the
        // user returns here.
        loadContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mLoadContentThread != null) {
            // Cancels the load that onResume started and drops the reference; the next resume
            // creates a new thread.
            mLoadContentThread.cancel();
            mLoadContentThread = null;
        }
    }

    private void loadContent() {
        mLoadContentThread = new LoadContentThread();
        mLoadContentThread.start();
    }

    private class LoadContentThread extends CancelableThread {

        public LoadContentThread() {
        }

        public void run() {
            // Maps contact id to the name and lookup key read from the contacts provider. A
            // contact has an entry only when its query returned a row, and the "everyone" contact
            // never gets one.
            final HashMap<Long, ContactListInfo> details = new HashMap<Long, ContactListInfo>();

            PopsApp app = (PopsApp) getApplication();
            ContactsManager cm = app.getContactsManager();
            final ArrayList<PopsContact> contacts = cm.getAll();

            // special case - remove the everyone from the list
            // it needs to be handled uniquely
            PopsContact defaultContact = null;

            // parse the contacts for all details;
            ListIterator<PopsContact> iter = contacts.listIterator();
            while (iter.hasNext()) {
                PopsContact pc = iter.next();

                // the "everyone" contact
                if (9223372036854775806L == pc.getContactId()) {
                    // remove the everyone contact from the general list
                    // we're going to handle this one special
                    defaultContact = pc;
                    iter.remove();
                    continue;
                }

                // Contacts with an id above zero are looked up in the provider. Contacts with zero
                // or a negative id are dropped from the list.
                if (pc.getContactId() > 0) {
                    try {
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                String.valueOf(pc.getContactId()));

                        // Queries the single contact row under Contacts.CONTENT_URI for this id.
                        Cursor c = getContentResolver().query(uri, null, null, null, null);

                        if (c != null) {

                            int colIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                            // On HONEYCOMB and later, the name is read from DISPLAY_NAME_PRIMARY
                            // instead of DISPLAY_NAME.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                colIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
                            }

                            // Only the first row is read. If the contact no longer exists, no
                            // details are stored, and the row later shows an empty name and the
                            // default photo.
                            if (c.moveToNext()) {
                                ContactListInfo cd = new ContactListInfo();
                                cd.mName = c.getString(colIndex);
                                cd.mLookup = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                details.put(pc.getContactId(), cd);
                            }
                            c.close();
                        }
                    } catch (Exception e) {
                        // A failed lookup is logged and the contact stays in the list without
                        // details.
                        Logger.l(e);
                    }
                } else {
                    // contacts without a valid id are not shown
                    iter.remove();
                }
            }

            // sort the contacts by name
            if (!contacts.isEmpty()) {
                // Contacts without a name sort after the named ones. The list sort is stable, which
                // keeps unnamed contacts in their original relative order.
                Collections.sort(contacts, new Comparator<PopsContact>() {
                    @Override
                    public int compare(PopsContact lhs, PopsContact rhs) {
                        ContactListInfo lhsDetails = details.get(lhs.getContactId());
                        ContactListInfo rhsDetails = details.get(rhs.getContactId());

                        // Two named contacts compare by String.compareTo, which is case-sensitive,
                        // so "Zed" sorts before "ann".
                        if ((lhsDetails != null) && (rhsDetails != null) && (lhsDetails.mName != null) && (rhsDetails.mName != null)) {
                            return lhsDetails.mName.compareTo(rhsDetails.mName);
                        }
                        // contacts without known details or names are treated as equal, after the named ones
                        boolean lhsNamed = (lhsDetails != null) && (lhsDetails.mName != null);
                        boolean rhsNamed = (rhsDetails != null) && (rhsDetails.mName != null);
                        // Named first: for lhs "Ann" and an unnamed rhs, lhsNamed is true and
                        // rhsNamed is false, so Boolean.compare(false, true) returns -1 and "Ann"
                        // comes first. Two unnamed contacts return 0.
                        return Boolean.compare(rhsNamed, lhsNamed);
                    }
                });
            }

            // Added after sorting so the "everyone" row always heads the list when it exists.
            if (defaultContact != null) {
                // add the defaultContact to the begining of the array
                contacts.add(0, defaultContact);
            }

            // Views may only be changed on the UI thread, so the results are posted there. The
            // list and map are handed over to the adapter, not copied.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onLoadContactsDone(contacts, details);
                }
            });
        }
    }

    /**
     * With an empty list, the "no pops yet" text replaces the list and no new adapter is created.
     */
    private void onLoadContactsDone(ArrayList<PopsContact> contacts, HashMap<Long, ContactListInfo> details) {
        if (contacts.isEmpty()) {
            mList.setVisibility(View.GONE);
            mNoPopsYet.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mNoPopsYet.setVisibility(View.GONE);

            // The adapter keeps these same list and map objects, so removals through it change the
            // list built by the load thread.
            mContactsAdapter = new ContactsListAdapter(this, contacts, details);
            mList.setAdapter(mContactsAdapter);
        }
    }

    private void initSetButton() {
        Button set = (Button) findViewById(R.id.set_a_pop);
        set.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
        set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSetPop();
            }
        });
    }

    /**
     * Opens MainActivity, where a pop is set.
     */
    private void onSetPop() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK (which needs NEW_TASK) together with CLEAR_TOP starts MainActivity as the
        // root of a new task, and this screen is dropped from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void onDeleteContact(final PopsContact pc, String contactName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.delete_contact_title);
        // Every capital "X" in the message string is replaced by the name. For example, "Delete
        // X?" with "Ann" becomes "Delete Ann?".
        builder.setMessage(getString(R.string.delete_contact_message).replace("X", contactName));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                unbindContact(pc);
            }
        });
        // The "no" button only closes the dialog.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Records an analytics event for the deletion. Then it clears the contact's pop-in in
     * ContactsManager and removes the row from the list shown on screen.
     */
    protected void unbindContact(final PopsContact pc) {

        // the "everyone" contact
        if (9223372036854775806L == pc.getContactId()) {
            trackEvent("contacts", "delete-contact", "everyone", null);

            // special case: the default pop was deleted from this page
            if (DefaultPop.DEFAULT_POP_ID == pc.getPopInId() || -1 == pc.getPopInId()) {
                trackEvent("contacts", "delete-default-pop", "", null);
            }
        } else {
            trackEvent("contacts", "delete-contact", "contact", null);
        }

        // remove the pop-in for that contact
        PopsApp app = (PopsApp) getApplication();
        ContactsManager cm = app.getContactsManager();
        // Clears the stored pop-in first; the adapter removal below only updates the list on
        // screen.
        cm.clearPopIn(pc.getContactId());

        // remove the pop from the list
        mContactsAdapter.remove(pc);

        // After the last row is removed, the "no pops yet" text is shown in place of the list.
        if (mContactsAdapter.isEmpty()) {
            mList.setVisibility(View.GONE);
            mNoPopsYet.setVisibility(View.VISIBLE);
        }
    }

    private void onContactClicked(PopsContact pc) {
        // A shuffle pop-in carries no pop of its own. The pack id is read from its image URL, and
        // the pack's pops come from the cached pop groups.
        if (Pop.SHUFFLE_POP_ID == pc.getPopInId()) {

            // IT'S A SHUFFLE PACK!

            try {
                // parse the image URL to get the pack ID
                String imageURL = pc.getPopInImageURL();
                // The pack id is the second dash-separated piece. For example, "shuffle-12" splits
                // into ["shuffle", "12"] and gives id 12. A URL without a dash, or one with a
                // non-numeric piece there, throws and is logged below.
                String[] parts = imageURL.split("-");
                int id = Integer.parseInt(parts[1]);

                GetPopGroups getPackGroup = new GetPopGroups(getApplicationContext());
                // Only cached groups are read, so no network request is made while the click is
                // handled.
                getPackGroup.useCacheOnly(true);
                getPackGroup.call();
                ArrayList<PopGroup> groups = getPackGroup.getResult();
                PopGroup group = null;
                // The loop stops at the first group whose id matches. If none matches, group stays
                // null and nothing is opened.
                for (int i = 0; ((group == null) && (i < groups.size())); i++) {
                    PopGroup g = groups.get(i);
                    if (g.getId() == id) {
                        group = g;
                    }
                }

                if (group != null) {
                    Pop shufflePop = new Pop(Pop.SHUFFLE_POP_ID);
                    shufflePop.setGroupId(id);
                    shufflePop.setSmallImageURL(imageURL);
                    Intent intent = new Intent(this, ShufflePopPlayerActivity.class);
                    // The player receives the whole pack's pops, the pack name, and a shuffle Pop
                    // that carries the pack id and image URL.
                    intent.putExtra("pop_list", group.getPops());
                    intent.putExtra("pack_name", group.getName());
                    intent.putExtra("pop", shufflePop);
                    startActivity(intent);
                }
            } catch (Exception e) {
                Logger.l(e);
            }

        } else {
            // Looks up the user's own pop by its pop-in id. If none is found and the id is the
            // default pop's id, a DefaultPop is built. Any other missing id does nothing.
            Pop pop = ((PopsApp) getApplication()).getMyPop(pc.getPopInId());
            if ((pop == null) && (DefaultPop.DEFAULT_POP_ID == pc.getPopInId())) {
                pop = new DefaultPop(this);
            }
            if (pop != null) {
                Intent intent = new Intent(this, PopPlayerActivity.class);
                intent.putExtra("pop", pop);
                startActivity(intent);
            }
        }
    }

    /**
     * Binds the shared contact list to rows. Delete clicks go through onDeleteContact, which asks
     * the user to confirm before calling unbindContact.
     */
    private class ContactsListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<PopsContact> mContacts;
        private HashMap<Long, ContactListInfo> mDetails;

        public ContactsListAdapter(Context context, ArrayList<PopsContact> contacts, HashMap<Long, ContactListInfo> details) {
            mInflater = LayoutInflater.from(context);
            mContacts = contacts;
            mDetails = details;
        }

        /**
         * Removes the contact from the list shared with the activity and redraws the rows.
         */
        public void remove(PopsContact pc) {
            mContacts.remove(pc);
            notifyDataSetChanged();
        }

        public int getCount() {
            return mContacts.size();
        }

        public Object getItem(int position) {
            return mContacts.get(position);
        }

        /**
         * The row position is used as the item id, so ids change when a row above is removed.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their holder is cached in the view tag. Recycled rows
            // reuse that holder, and the click listener set here stays with the view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mName.setTypeface(FontUtils.getFont(holder.mName.getContext(), FontUtils.Font.REGULAR));
                holder.mPhoto = (ImageView) convertView.findViewById(R.id.photo);

                holder.mPopImage = (ImageView) convertView.findViewById(R.id.pop_image);

                holder.mDelete = (ImageView) convertView.findViewById(R.id.delete);
                holder.mDelete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener reads the contact from the view's tag instead of a captured
                        // variable, because recycled rows show different contacts.
                        PopsContact pc = (PopsContact) v.getTag();
                        if (pc != null) {
                            ContactListInfo cd = mDetails.get(pc.getContactId());

                            // Rows without details or a name fall back to the "everyone" label for
                            // the dialog, which also covers the "everyone" contact itself since it
                            // never has details.
                            String contactName = getString(R.string.everyone);
                            if (cd != null && cd.mName != null) {
                                contactName = cd.mName;
                            }

                            onDeleteContact(pc, contactName);
                        }
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PopsContact pc = mContacts.get(position);
            // Re-tagged on every bind so a recycled delete button acts on the contact now shown in
            // its row.
            holder.mDelete.setTag(pc);

            // the "everyone" contact
            if (9223372036854775806L == pc.getContactId()) {
                holder.mPhoto.setImageResource(R.drawable.everyone_thumb);
                holder.mName.setText(getString(R.string.everyone));
            } else {
                ContactListInfo cd = mDetails.get(pc.getContactId());
                // Rows with details show the provider name and load the photo through the lookup
                // URI. Rows without details show an empty name and the default user image.
                if (cd != null) {
                    holder.mName.setText(cd.mName);

                    Uri contactUri = ContactsContract.Contacts.getLookupUri(pc.getContactId(), cd.mLookup);
                    ImageLoader.with(getApplicationContext()).load(contactUri).into(holder.mPhoto);
                } else {
                    holder.mName.setText("");
                    holder.mPhoto.setImageResource(R.drawable.default_user);
                }
            }

            // The prefix chooses the image source, checked in this order: "shuffle" shows the
            // shuffle card, "android.resource" shows the small default pop, "http" loads from the
            // network, and anything else is loaded as a local file path.
            String imageURL = pc.getPopInImageURL();
            if (imageURL.startsWith("shuffle")) {
                holder.mPopImage.setImageResource(R.drawable.shuffle_card);
            } else if (imageURL.startsWith("android.resource")) {
                holder.mPopImage.setImageResource(R.drawable.default_pop_small);
            } else if (imageURL.startsWith("http")) {
                ImageLoader.with(getApplicationContext()).load(imageURL).into(holder.mPopImage);
            } else {
                ImageLoader.with(getApplicationContext()).load(new File(imageURL)).into(holder.mPopImage);
            }

            return convertView;
        }

        /**
         * Caches the row's child views so they aren't looked up by id each time a row is bound.
         */
        private class ViewHolder {
            TextView mName;
            ImageView mPhoto;
            ImageView mPopImage;
            ImageView mDelete;
        }
    }

    /**
     * The name and lookup key read from the contacts provider for one contact id. The lookup key
     * is combined with the id to build the photo URI.
     */
    private class ContactListInfo {
        public String mLookup;
        public String mName;
    }
}
