/*
 * ListView adapter over Realm address results. Each row shows the full address and reports clicks
 * on the text, the edit button and the delete button, each with the row position, to a single
 * listener. setAddresses returns the adapter so calls can be chained.
 */
package ru.sylalio.library.view.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import io.realm.RealmResults;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.AddressRealm;

/**
 * Адаптер для отображения списка адресов
 */

public class AddressesListAdapter extends BaseAdapter {
    /**
     * Null until setAddresses is called; getCount reports 0 in that case, so no row is requested.
     */
    private RealmResults<AddressRealm> addressRealms;
    private OnButtonClickListener listener;
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    private LayoutInflater inflater = null;

    public AddressesListAdapter setAddresses(RealmResults<AddressRealm> addressRealms) {
        this.addressRealms = addressRealms;
        return this;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (addressRealms == null) {
            return 0;
        }
        return addressRealms.size();
    }

    @Override
    public Object getItem(int i) {
        // Has no null check; the list only calls it for positions below getCount.
        return addressRealms.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever rows shift.
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        AddressRealm item = addressRealms.get(position);
        String address = item.getFullAddress();

        // View holder pattern: child views are looked up once when a row is inflated, stored in
        // the tag, and reused when the row is recycled.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_address_list, parent, false);

            view = new ViewHolder();

            view.address = (TextView) convertView.findViewById(R.id.address);
            view.edit = (ImageButton) convertView.findViewById(R.id.edit_button);
            view.delete = (ImageButton) convertView.findViewById(R.id.delete_button);

            convertView.setTag(view);
        } else {
            view = (ViewHolder) convertView.getTag();
        }

        view.address.setText(address);

        // Listeners are set again on every bind, because a recycled row would otherwise keep the
        // position it was first bound to; the listener is checked at click time, so it may be set
        // after binding.
        view.address.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
        });

        view.edit.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEditClick(position);
            }
        });

        view.delete.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteClick(position);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView address;
        ImageButton edit;
        ImageButton delete;
    }

    public interface OnButtonClickListener {
        void onEditClick(int position);

        void onDeleteClick(int position);

        void onItemClick(int position);
    }
}
