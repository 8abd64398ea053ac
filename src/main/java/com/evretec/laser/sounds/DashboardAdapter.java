/*
 * Inflates one DashboardItemBinding per row and fills it through the provider's ItemBindingUtils
 * with the title for that position. Taps are passed to the listener along with the row's holder.
 * The item count is the length of the provider's class-name array. That array is read only when
 * the adapter is attached to a RecyclerView, so before then the count is zero.
 */
package com.evretec.laser.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evretec.laser.sounds.databinding.DashboardItemBinding;

/**
 * One dashboard item per entry of the provider's class names, titled from activity_000_titles.
 * A tap on an item goes to the listener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final ItemBindingProvider provider;
    private final ItemClickListener listener;
    private Context context;
    private String[] classNames = new String[0];

    public DashboardAdapter(ItemBindingProvider provider, ItemClickListener listener, String aspectRatio) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Context and names both come from the attaching RecyclerView; attaching to another
        // recycler replaces both.
        context = recyclerView.getContext();
        classNames = provider.getClassNamesArray(context);
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BindingViewHolder holder = new BindingViewHolder(
            DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));

        // Set once per created holder, not per bind; passing the holder rather than a position
        // captured here keeps the click tied to whatever row the recycled holder currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        // Titles are looked up by the same position that indexes classNames, so both are expected
        // to be in the same order.
        provider.getItemBindingUtils().bind(holder.binding, ActivityTitles.getTitle(context, position));
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
