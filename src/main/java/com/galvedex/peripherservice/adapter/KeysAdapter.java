/*
 * Displays an array of key names as clickable rows, one TextView each, and reports the tapped
 * row's index to a KeysClickListener. Taps are ignored while no listener is set. The array is kept
 * as passed, and its length sets the row count.
 */
package com.galvedex.peripherservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.R;

public class KeysAdapter extends RecyclerView.Adapter<KeysAdapter.KeysViewHolder> {

    private Context mContext;
    private KeysClickListener keysClickListener;
    private String[] keyList;

    public KeysAdapter(Context context, String[] keyList) {
        this.mContext = context;
        this.keyList = keyList;
    }

    public void setOnKeysClickListener(KeysClickListener keysClickListener){
        this.keysClickListener = keysClickListener;
    }

    @Override
    public KeysViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView = View.inflate(mContext, R.layout.item_keys_rv, null);
        return new KeysViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final KeysViewHolder holder, final int position) {
        // position indexes the array directly. Each bind replaces the click listener, so a
        // recycled row reports the position it was last bound to.
        String key = keyList[position];
        holder.tvKey.setText(key);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keysClickListener != null){
                    keysClickListener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return keyList.length;
    }

    class KeysViewHolder extends RecyclerView.ViewHolder {
        public TextView tvKey;

        public KeysViewHolder(View itemView) {
            super(itemView);
            tvKey = itemView.findViewById(R.id.tv_key);
        }
    }

    /**
     * The callee receives only the index and needs the array given to the constructor to map it to
     * a key.
     */
    public interface KeysClickListener{
        void onClick(int position);
    }


}
