/*
 * Filters a contacts list for a search box. The client supplies the full list and receives the
 * result. performFiltering builds a new list on the Filter's worker thread, and publishResults
 * hands it back on the UI thread.
 */
package net.fenvaro.phonecallrecorder.ui.widget;

import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.phonecallrecorder.data.ContactsEntry;

public class ContactsFilter extends Filter{

    /**
     * With no client, filtering yields null results and nothing is published.
     */
    private ContactsFilterClient mClient;

    public ContactsFilter(ContactsFilterClient client) {
        this.mClient = client;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults filterResults = null;
        if (mClient != null) {
            filterResults = new FilterResults();
            List<ContactsEntry> baseList = mClient.getBaseDataSet();
            if (baseList != null) {
                List<ContactsEntry> filterList = new ArrayList<>();
                // An empty or null query keeps every entry, copied into a new list so the result
                // is never the client's own base list.
                if (!TextUtils.isEmpty(charSequence)) {
                    boolean dataValid;
                    for (ContactsEntry entry : baseList) {
                        dataValid = false;
                        final String name = entry.getDisplayName();
                        final String number = entry.getPhoneNumber();
                        // Matching is a case-sensitive substring test on the name, then on the
                        // number. For query "55", an entry with number "0155501" matches even if
                        // its name does not.
                        if (name!=null && name.contains(charSequence)) {
                            dataValid = true;
                        } else if (number != null && number.contains(charSequence)) {
                            dataValid = true;
                        }

                        if (dataValid) {
                            filterList.add(entry);
                        }
                    }
                } else {
                    filterList.addAll(baseList);
                }
                filterResults.count = filterList.size();
                filterResults.values = filterList;
            } else {
                // Null values make publishResults skip the update, so the client keeps its
                // previous filtered list.
                filterResults.count = 0;
                filterResults.values = null;
            }
        }

        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        if (mClient != null && filterResults != null && filterResults.values != null) {
            mClient.updateFilterDataSet((List<ContactsEntry>) filterResults.values);
        }
    }


    public interface ContactsFilterClient {
        List<ContactsEntry> getBaseDataSet();

        void updateFilterDataSet(List<ContactsEntry> dataSet);
    }
}
