/*
 * Shows the video paths in pathList as square Glide thumbnails and records the user's choice. The
 * chosen index is kept in pos, loaded from "vid_pos" in the "VideoPath" preferences, and only the
 * item at that index shows its play icon. Tapping a thumbnail saves its path and index to those
 * preferences, updates pos and rebinds every item so the icon moves.
 */
package com.prisavio.callthemes;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class NBI_Video_Adapter extends RecyclerView.Adapter<NBI_Video_Adapter.MyViewHolder> {
    ArrayList<String> pathList;
    DisplayMetrics metrics;
    int screenwidth;
    Context context;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * Defaults to 0, so the first video is marked when nothing has been saved yet.
     */
    int pos=0;
    public NBI_Video_Adapter(Context context, ArrayList<String> pathList)
    {
        this.context=context;
        this.pathList=pathList;

        metrics=this.context.getResources().getDisplayMetrics();
        screenwidth=metrics.widthPixels;

        pref = this.context.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
        editor = pref.edit();
        pos=pref.getInt("vid_pos",0);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nbi_card_video,parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final NBI_Video_Adapter.MyViewHolder holder, final int position)
    {
        // Both branches are needed because recycled holders keep the visibility from their
        // previous item.
        if(pos == position)
            holder.img_play.setVisibility(View.VISIBLE);
        else
            holder.img_play.setVisibility(View.GONE);

        //load video thumbnail from directory
        try {
            // A failed load is only logged, so a bad path leaves the thumbnail empty.
            Glide.with(context).load(pathList.get(position)).into(holder.img_video);
        }catch (Exception  e){
            Log.e("glide_thumb",e.toString());
        }

        holder.img_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //store selected position and selected video path in preferences
                editor.putString("path", pathList.get(position));
                editor.putInt("vid_pos",position);
                editor.commit();
                editor.apply();

                // pos is updated before notifyDataSetChanged, so the rebind shows the icon on this
                // item and hides it on the previous choice.
                pos=position;

                holder.img_play.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getItemCount() {
        return pathList.size();
    }

    /**
     * Non-static inner class, so it can read the adapter's screenwidth when sizing views.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView  img_video,img_video1,img_play;
        public MyViewHolder(View itemView)
        {
            super(itemView);
            img_video=itemView.findViewById(R.id.img_video);
            img_video1=itemView.findViewById(R.id.img_video1);
            img_play=itemView.findViewById(R.id.img_play);

            // The cast only works if the parent of img_video in nbi_card_video is a
            // RelativeLayout; any other parent throws ClassCastException.
            RelativeLayout.LayoutParams pp = (RelativeLayout.LayoutParams) img_video.getLayoutParams();
            // Each thumbnail is a square a third of the screen wide; for example, 1080 px gives
            // 360 × 360 px.
            pp.width = screenwidth / 3;
            pp.height = screenwidth / 3;
            pp.addRule(RelativeLayout.CENTER_IN_PARENT);
            img_video.setLayoutParams(pp);

            RelativeLayout.LayoutParams pp1 = (RelativeLayout.LayoutParams) img_video1.getLayoutParams();
            pp1.width = screenwidth / 3;
            pp1.height = screenwidth / 3;
            pp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            img_video1.setLayoutParams(pp1);
        }
    }
}
