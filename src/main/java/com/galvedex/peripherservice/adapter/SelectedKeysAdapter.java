/*
 * Shows a list of keys as plain text rows, one per entry of the ArrayList given to the
 * constructor; binding only sets each row's text. Because the adapter reads the caller's list
 * directly, items the caller adds appear once it notifies the adapter.
 */
package com.galvedex.peripherservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.R;

import java.util.ArrayList;

public class SelectedKeysAdapter extends RecyclerView.Adapter<SelectedKeysAdapter.KeysViewHolder> {

    private Context mContext;
    private KeysClickListener keysClickListener;
    private ArrayList<String> keyList;

    public SelectedKeysAdapter(Context context, ArrayList<String> keyList) {
        this.mContext = context;
        this.keyList = keyList;
    }

    public void setOnKeysClickListener(KeysClickListener keysClickListener){
        this.keysClickListener = keysClickListener;
    }

    @Override
    public KeysViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Uses the item_add_keys_rv layout rather than KeysAdapter's item_keys_rv, though both
        // rows expose a tv_key TextView.
        View rootView = View.inflate(mContext, R.layout.item_add_keys_rv, null);
        return new KeysViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final KeysViewHolder holder, final int position) {
        String key = keyList.get(position);
        holder.tvKey.setText(key);
    }

    @Override
    public int getItemCount() {
        return keyList.size();
    }

    interface KeysClickListener{
        void onClick(int position);
    }

    /**
     * Holds the row's key TextView, found once when the holder is created.
     */
    class KeysViewHolder extends RecyclerView.ViewHolder {
        public TextView tvKey;

        public KeysViewHolder(View itemView) {
            super(itemView);
            tvKey = itemView.findViewById(R.id.tv_key);
        }
    }
}
