/*
 * Feeds a RecyclerView with one icon row per identity provider. setData copies the given pairs of
 * provider and Base64-encoded icon and redraws all rows. onBindViewHolder decodes each icon into a
 * bitmap and wires a tap on it to the fragment's onIdpSelected with that row's provider.
 */
package com.talmezo.cdiengage.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.IdentityProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IDPRecyclerViewAdapter extends RecyclerView.Adapter<IDPRecyclerViewAdapter.ImageViewHolder> {
    private static final Logger logger = LoggerFactory.getLogger(IDPRecyclerViewAdapter.class);
    /**
     * Starts empty, so the list shows no rows until setData is called.
     */
    private List<Pair<IdentityProvider, String>> providerWithIconList = new ArrayList<>();
    private IDPSelectionFragment tapListner;

    public IDPRecyclerViewAdapter(IDPSelectionFragment tapListner) {
        this.tapListner = tapListner;
    }

    public void setData(List<Pair<IdentityProvider, String>> data) {
        // Copying means later changes to the caller's list do not show until the next setData
        // call.
        providerWithIconList = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.idp_item, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        final Pair<IdentityProvider, String> identityProviderImgPair = providerWithIconList.get(position);
        try {
            // The second element holds the Base64 icon data. If decoding throws, the error is
            // logged and the holder's image and click listener, perhaps of a recycled row, are
            // cleared.
            byte[] decodedBytes = Base64.decode(identityProviderImgPair.second, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image; the row then shows no
            // icon but stays tappable.
            Bitmap iconBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            holder.imageView.setImageBitmap(iconBitmap);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pair is captured at each bind, so a recycled holder reports the provider
                    // of its current position.
                    tapListner.onIdpSelected(identityProviderImgPair.first);
                }
            });
        } catch (Exception e) {
            logger.error("Error in setting the idp logo", e);
            holder.imageView.setImageBitmap(null);
            holder.imageView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return providerWithIconList.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.idp_icon);
        }
    }
}
