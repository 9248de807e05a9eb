/*
 * Supplies the rows of a country spinner. Position 0 is a worldwide choice, and each later
 * position shows a flag and a name from the country_code and country_name resource arrays. getView
 * and getDropDownView both go through buildView, which reuses a passed-in row together with its
 * ItemViewHolder.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.miniram.friendlay.R;

import java.util.List;

public class CountryArrayAdapter extends ArrayAdapter<String> {

    private Context context;

    /**
     * Parallel arrays: index i of countryNames and countryCodes describes the same country, shown
     * at spinner position i + 1.
     */
    private String[] countryNames;
    private String[] countryCodes;

    /**
     * The row count comes from objects, not from the arrays, so each position above 0 needs an
     * array entry at position - 1.
     */
    public CountryArrayAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);

        this.context = context;
        countryNames = this.context.getResources().getStringArray(R.array.country_name);
        countryCodes = this.context.getResources().getStringArray(R.array.country_code);
    }

    public View buildView(int position, View convertView, ViewGroup parent) {
        // 레이아웃 인플레이션 또는 재활용하고 뷰홀더 패턴을  적용하자
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_country_spinner_dropdown_item, parent, false);
            holder = new ItemViewHolder(convertView);
            // The holder rides on the view's tag, so a recycled convertView skips the id lookups.
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        // 데이터 변경하기
        holder.bind(position);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    class ItemViewHolder {
        @BindView(R.id.ivFlag)
        public ImageView ivFlag;
        @BindView(R.id.tvName)
        public TextView tvName;

        public ItemViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        void bind(int position) {
            if (position == 0) {
                ivFlag.setImageResource(R.drawable.world);
                tvName.setText(context.getString(R.string.world_wide));
            } else {
                try {
                    // For example, position 3 uses countryCodes[2] as a drawable name. A
                    // NotFoundException is printed, and the name is still set.
                    ivFlag.setImageResource(context.getResources().getIdentifier(countryCodes[position - 1], "drawable", context.getPackageName()));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                tvName.setText(countryNames[position - 1]);
            }
        }
    }
}
