/*
 * Shows ScannerConfig.IdCode entries as rows with a title and a checkbox, and hides the right-hand
 * arrow on every row. A row is checked when the entry's current value equals its enableOrder.
 * Tapping a row reports its position and new checked state to the CheckBoxCheckListener, then
 * flips the box; with no listener set, a tap does nothing. The adapter reads the caller's list
 * directly.
 */
package com.galvedex.peripherservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvedex.peripherservice.R;
import com.galvedex.peripherservice.bean.ScannerConfig;

import java.util.List;

public class IdCodeSettingsAdapter extends RecyclerView.Adapter<IdCodeSettingsAdapter.IdCodeViewHolder> {

    private Context mContext;
    /**
     * Null until setCheckListener is called; onClick checks for null before using it.
     */
    CheckBoxCheckListener checkBoxCheckListener;
    private List<ScannerConfig.IdCode> idCodeList;

    public IdCodeSettingsAdapter(Context context, List<ScannerConfig.IdCode> idCodeList) {
        this.mContext = context;
        this.idCodeList = idCodeList;
    }

    public void setCheckListener(CheckBoxCheckListener checkBoxCheckListener){
        this.checkBoxCheckListener = checkBoxCheckListener;
    }

    @Override
    public IdCodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with no parent, so the row root's layout parameters are not resolved against
        // the RecyclerView.
        View rootView = View.inflate(mContext, R.layout.item_settings_content, null);
        return new IdCodeViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final IdCodeViewHolder holder, final int position) {
        ScannerConfig.IdCode idCode = idCodeList.get(position);
        holder.tvIdCode.setText(idCode.code);
        holder.cbSelect.setVisibility(View.VISIBLE);
        // Requires current to be non-null, since equals is called on it. When current and
        // enableOrder hold equal values, the box is checked.
        boolean checkSelect = idCode.current.equals(idCode.enableOrder);
        holder.cbSelect.setChecked(checkSelect);
        holder.ivRight.setVisibility(View.GONE);
        // The last row has no divider; a holder reused from it shows it again for other rows.
        if (position == idCodeList.size() - 1){
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
        holder.rlContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBoxCheckListener != null){
                    // The listener gets the state the box is about to take, computed before the
                    // toggle below: an unchecked box sends true, then becomes checked. Rebinding
                    // takes the state from current and enableOrder again, so the listener must
                    // update them or the row reverts.
                    checkBoxCheckListener.onSelect(position, !holder.cbSelect.isChecked());
                    holder.cbSelect.setChecked(!holder.cbSelect.isChecked());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return idCodeList.size();
    }

    class IdCodeViewHolder extends RecyclerView.ViewHolder {
        public TextView tvIdCode;
        public CheckBox cbSelect;
        public ImageView ivRight;
        public View viewDivider;
        public RelativeLayout rlContent;

        /**
         * Looks up the row's views once per holder, so binding does not search the view tree
         * again.
         */
        public IdCodeViewHolder(View itemView) {
            super(itemView);
            tvIdCode = itemView.findViewById(R.id.tv_title);
            cbSelect = itemView.findViewById(R.id.cb_id_code);
            ivRight = itemView.findViewById(R.id.iv_right);
            viewDivider = itemView.findViewById(R.id.view_divier);
            rlContent = itemView.findViewById(R.id.rl_content);
        }
    }

    /**
     * position is the index into the list passed to the constructor; isSelect is the checkbox
     * state after the tap.
     */
    public interface CheckBoxCheckListener{
        void onSelect(int position, boolean isSelect);
    }


}
