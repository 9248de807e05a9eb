/*
 * Backs a RecyclerView of image slots, where each string in the caller's list is an image path and
 * an empty string marks the slot for adding a new image. Binding picks the slot's look from that
 * path and wires both buttons to MomentImageListener: the add button asks for a preview with the
 * holder's path, and the delete button reports the bound position. removeImage edits the same list
 * and notifies the view so later positions are rebound.
 */
package com.ixlefen.meeting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlefen.meeting.utils.AppUtils;
import com.ixlefen.meeting.utils.StringUtils;
import com.miniram.friendlay.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MomentImageAdapter extends RecyclerView.Adapter
{
    private final List<String> images;
    private Context context;
    private int selectedPosition = -1;
    private MomentImageListener listener;

    public class MomentImageViewHolder extends RecyclerView.ViewHolder {

        public final View container;
        public final ImageView imageView;
        public final ImageView addButton;
        public final ImageView deleteButton;
        /**
         * Refreshed on every bind, and the add button reads it at tap time, so a recycled holder
         * reports the path it currently shows.
         */
        public String imagePath;

        public MomentImageViewHolder(View itemView) {
            super(itemView);

            container    = itemView;
            imageView    = itemView.findViewById(com.fpang.R.id.image);
            addButton    = itemView.findViewById(R.id.ivAdd);
            deleteButton = itemView.findViewById(R.id.ivDelete);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public MomentImageAdapter(List<String> images, MomentImageListener listener)
    {
        this.images   = images;
        this.listener = listener;
    }

    public MomentImageViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        // The context is captured from the parent during view creation; it is not used while
        // binding.
        context     = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_moment_image, parent, false);
        return new MomentImageViewHolder(v);
    }

    /**
     * Removes the slot and animates it out; notifyItemRangeChanged then rebinds the slots that
     * follow so their delete handlers pick up new positions. For example, with four slots,
     * removing index 1 rebinds the former slots 2 and 3 as 1 and 2.
     */
    public void removeImage(int index)
    {
        images.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, images.size());
    }

    public void bindItemView(MomentImageViewHolder holder, int position)
    {
        holder.imagePath = images.get(position);

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is called without a null check, so the adapter must be built with a
                // non-null listener.
                listener.onImagePreview(holder.imagePath);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed when the row is bound; it stays correct after removals
                // only because removeImage rebinds the rows that follow.
                listener.onImageRemove(position);
            }
        });

        // An empty path marks the "add image" slot
        if(StringUtils.isEmpty(holder.imagePath)) {

            holder.deleteButton.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            // Resource id 0 clears the picture, so a recycled holder does not keep a previous
            // image in the add slot.
            holder.imageView.setImageResource(0);

        } else {

            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(AppUtils.getImageUrl(holder.imagePath), holder.imageView);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((MomentImageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface MomentImageListener
    {
        void onImageRemove(int position);
        void onImagePreview(String imagePath);
    }

}
