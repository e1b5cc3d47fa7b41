/*
 * RecyclerView adapter for address results, with an optional header row at position 0. setData
 * copies Realm results into plain objects, and setRequest supplies search text whose words are
 * highlighted in each short address. A header click reports a new empty AddressRealm; an item
 * click reports the copied address. The setters return the adapter and do not notify; only clear
 * calls notifyDataSetChanged.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.AddressRealm;

/**
 * Адаптер для листа адресов
 */

public class AddressesRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * header holds a layout resource id, and Android resource ids are never 0, so 0 marks "no
     * header". VIEW_TYPE_ITEM is also 0, but it belongs to a different value space.
     */
    private static final int NO_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private int header;

    private ArrayList<AddressRealm> addressList;
    private OnItemClickListener listener;

    private String request;
    /**
     * Captured in onCreateViewHolder and read by spanAddressText for the highlight color; binding
     * always follows creation, so it is set by then.
     */
    private Context context;

    public AddressesRecycleAdapter setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public AddressesRecycleAdapter setData(RealmResults<AddressRealm> addressRealms) {
        addressList = getMutableAddressList(addressRealms);
        return this;
    }

    public AddressesRecycleAdapter setRequest(String request) {
        this.request = request;
        return this;
    }

    public AddressesRecycleAdapter addHeader() {
        this.header = R.layout.item_find_location;
        return this;
    }

    public AddressesRecycleAdapter removeHeader() {
        this.header = NO_HEADER;
        return this;
    }

    /**
     * Drops only the header row; addressList is kept, and nothing is notified unless a list has
     * been set.
     */
    public void clear() {
        if (addressList != null) {
            header = NO_HEADER;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header, and only while a header layout is set.
        if (position == 0 && header != NO_HEADER) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(context).inflate(header, null);
                return new ViewHolderHeader(view);
            // An unknown view type falls through to the normal item layout.
            default:
            case VIEW_TYPE_ITEM:
                view = LayoutInflater.from(context).inflate(R.layout.item_address, null);
                return new ViewHolderItem(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
                ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
                if (listener != null) {
                    // Passes a freshly created, empty AddressRealm instead of a list entry.
                    viewHolderHeader.itemView.setOnClickListener(v -> listener.onItemClick(new AddressRealm()));
                }
                break;
            case VIEW_TYPE_ITEM:
                ViewHolderItem viewHolderItem = (ViewHolderItem) holder;
                // A header shifts items by one: with a header, adapter position 3 shows list index
                // 2.
                int index = (header != NO_HEADER) ? (position - 1) : position;
                AddressRealm addressRealm = addressList.get(index);

                Spannable address = spanAddressText(addressRealm.getShortAddress());

                viewHolderItem.addressText.setText(address);
                if (listener != null) {
                    viewHolderItem.itemView.setOnClickListener(v -> listener.onItemClick(addressRealm));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = (addressList == null) ? 0 : addressList.size();
        // For example, 5 addresses plus a header give 6 rows.
        return count + ((header != NO_HEADER) ? 1 : 0);
    }

    private class ViewHolderItem extends RecyclerView.ViewHolder {
        TextView addressText;

        ViewHolderItem(View itemView) {
            super(itemView);

            addressText = (TextView) itemView.findViewById(R.id.add_address);
        }
    }

    private class ViewHolderHeader extends RecyclerView.ViewHolder {

        ViewHolderHeader(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    private Spannable spanAddressText(String string) {
        int pos;
        Spannable address = new SpannableString(string);

        // Выделяем текст
        if (request != null && request.length() > 0) {
            // The request keeps only letters, digits, underscores, spaces and hyphens, then is
            // lowercased, trimmed and split on whitespace; "Lenina, 5" becomes the words "lenina"
            // and "5", and each word is highlighted wherever it occurs, ignoring case.
            String clearSearchText = request.replaceAll("[^\\p{L}\\p{N}_ -]", "").toLowerCase().trim();
            String[] aSearchText = clearSearchText.split("\\s+");

            for (String word : aSearchText) {
                // Пустое слово совпадает везде и зациклит поиск
                if (word.isEmpty()) {
                    continue;
                }
                int end = 0;
                // Each search starts where the previous match ended. When indexOf returns -1, end
                // becomes word.length() - 1, the span check fails, and the loop exits.
                do {
                    pos = string.toLowerCase().indexOf(word, end);
                    end = pos + word.length();

                    // Both spans cover the same range: bold text in dark gray.
                    if (pos >= 0 && end <= string.length()) {
                        address.setSpan(new StyleSpan(Typeface.BOLD), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        address.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.dark_gray_text)), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                } while (pos != -1);
            }
        }
        return address;
    }

    // Копируем Realm-объекты в обычные объекты
    private ArrayList<AddressRealm> getMutableAddressList(RealmResults<AddressRealm> addressRealms) {
        ArrayList<AddressRealm> list = new ArrayList<>();

        for (AddressRealm realmItem : addressRealms) {
            AddressRealm addressRealm = new AddressRealm();

            addressRealm.setId(realmItem.getId());
            addressRealm.setCityId(realmItem.getCityId());
            addressRealm.setCityName(realmItem.getCityName());
            addressRealm.setStreetId(realmItem.getStreetId());
            addressRealm.setStreetName(realmItem.getStreetName());
            addressRealm.setBuilding(realmItem.getBuilding());
            addressRealm.setConstruction(realmItem.getConstruction());
            addressRealm.setBlock(realmItem.getBlock());
            addressRealm.setEntrance(realmItem.getEntrance());
            addressRealm.setFloor(realmItem.getFloor());
            addressRealm.setApartment(realmItem.getApartment());
            addressRealm.setLatitude(realmItem.getLatitude());
            addressRealm.setLongitude(realmItem.getLongitude());
            addressRealm.setComment(realmItem.getComment());
            addressRealm.setOutputFromGoogleMaps(realmItem.getOutputFromGoogleMaps());
            addressRealm.setIntercom(realmItem.getIntercom());
            addressRealm.setTimestamp(realmItem.getTimestamp());

            list.add(addressRealm);
        }

        return list;
    }

    public interface OnItemClickListener {

        void onItemClick(AddressRealm addressRealm);
    }
}
