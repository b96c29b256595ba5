package com.atlassian.jconnect.droid.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.gui.FeedbackSettingFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists attachment file paths as cards with name, size and a remove button.
 */
public class AttachmentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<String> attachmentData;
    public Context mContext;
    private FeedbackSettingFragment parentFragment;
    private static final Logger logger = LoggerFactory.getLogger("AttachmentListAdapter");

    public static class ItemViewHolder extends RecyclerView.ViewHolder{

        public TextView attachmentName;
        public ImageView img;
        public TextView attachmentSize;
        public ImageButton cancel;

        public ItemViewHolder(View itemView) {
            super(itemView);
            attachmentName = itemView.findViewById(R.id.feedback_attachment_item_name);
            img = itemView.findViewById(R.id.feedback_attachment_item_icon);
            attachmentSize = itemView.findViewById(R.id.feedback_attachment_item_size);
            cancel = itemView.findViewById(R.id.feedback_attachment_cancel_icon);
        }

    }

    private List<CardView> selectedList = new ArrayList<>();

    private List<String> selectedDocuments = new ArrayList<>();

    // Provide a suitable constructor (depends on the kind of dataset)
    public AttachmentListAdapter(FeedbackSettingFragment parentFragment) {
        this.parentFragment = parentFragment;
        if(this.attachmentData == null){
            this.attachmentData = new ArrayList<>();
        }
    }

    public AttachmentListAdapter(){
        if(this.attachmentData == null){
            this.attachmentData = new ArrayList<>();
        }
    }
    // Provide a suitable constructor (depends on the kind of dataset)
    public AttachmentListAdapter(ArrayList<String> myAttachments) {
        setAttachmentData(myAttachments);
    }

    public void setAttachmentData(ArrayList<String> myAttachments){
        if(this.attachmentData == null){
            this.attachmentData = new ArrayList<>();
        }
        // A HashSet drops repeats within the incoming list only; entries already held are not
        // checked, new ones are appended, and their order follows the set, not the input.
        // myAttachments must not be null; a null entry (a path that could not be resolved) is
        // not listed.
        Set<String> mySet = new HashSet<>();
        mySet.addAll(myAttachments);
        mySet.remove(null);
        this.attachmentData.addAll(mySet);
        notifyDataSetChanged();
        logger.debug("setting the attachment" + this.attachmentData.size());
    }

    public void removeAttachmentData(int position){
        if(this.attachmentData == null){
            return;
        }
        // position must lie within the list, or ArrayList.remove throws; every row is then
        // redrawn.
        this.attachmentData.remove(position);
        notifyDataSetChanged();
        logger.debug("removing the attachment at position " + position);
    }

    public Boolean deleteAttachmentData(List<String> selectedItems){
        logger.debug("Deleting the selected items"+ selectedItems);
        // removeAll drops every entry equal to one of selectedItems; the result is always true.
        this.attachmentData.removeAll(selectedItems);
        notifyDataSetChanged();
        return true;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept from the parent so onBindViewHolder can resolve drawables; RecyclerView creates a
        // holder before binding it.
        mContext = parent.getContext();
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feedback_attachment_list_item, parent, false);
        return new ItemViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        ItemViewHolder vh = (ItemViewHolder) holder;
        String data = attachmentData.get(position);

        //Get the last portion of the file path
        String[] pathSegments= data.split("\\/");
        // The shown name is the text after the last '/', e.g. "/sdcard/a/note.wav" gives
        // "note.wav"; a path without '/' is shown whole.
        String attachmentName = pathSegments[pathSegments.length-1];

        vh.attachmentName.setText(attachmentName);

        // Needs parentFragment, which only the fragment constructor sets.
        if(parentFragment.isMediaAudio(data) ){
            int resID = mContext.getResources().getIdentifier("jconnect_droid_ic_audio", "drawable", "com.talmezo.fluencyflex");
            vh.img.setImageResource(resID);
        } else {
            vh.img.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        try{
            File attachmentFile = new File(attachmentData.get(position));
            double attachmentSizeKb = 0.0;
            if(attachmentFile.exists()) {
                attachmentSizeKb = attachmentFile.length()/1024.0;

                vh.attachmentSize.setText(attachmentSizeKb+" Kb");
            } else {
                vh.attachmentSize.setText("");
            }

            // attachmentSizeKb stays 0 when the file is missing, so only existing files over 1024
            // KB switch to Mb, e.g. 3145728 bytes shows 3072.0 Kb, then 3.0 Mb.
            if (attachmentSizeKb > 1024){
                attachmentSizeKb = attachmentFile.length()/(1024.0*1024.0);

                vh.attachmentSize.setText(attachmentSizeKb+" Mb");
            }

        }catch(Exception e){

        }

        vh.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttachmentData(position);
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if(attachmentData != null ){
            logger.debug("attachment data size"+ attachmentData.size());
            return attachmentData.size();
        }
        // A null list is shown as empty.
        logger.error("attachment data is null");
        return 0;
    }

    // Clear selection
    public void clearSelection() {

        // Restores the default background on each selected card before the selection is emptied.
        for (CardView card : selectedList) {
            card.setCardBackgroundColor(card.getContext().getResources().getColor(R.color.list_background_color));
        }
        selectedList.clear();
    }
}
