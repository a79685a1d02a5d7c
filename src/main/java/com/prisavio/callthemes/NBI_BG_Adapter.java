/*
 * Shows the background bitmaps as square tiles, marks the saved choice with the img_done image,
 * and on a tap saves the tapped bitmap and its index to the "VideoPath" preferences file. The
 * saved "bg_pos" key is the only selection state: every bind reads it, and a tap writes it and
 * then calls notifyDataSetChanged so that all rows bind again and only the matching one keeps its
 * mark.
 */
package com.prisavio.callthemes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class NBI_BG_Adapter extends RecyclerView.Adapter<NBI_BG_Adapter.MyViewHolder>
{
    Context context;
    /**
     * The empty list is replaced in the constructor by the caller's list, which the adapter reads
     * directly rather than copying.
     */
    ArrayList<Bitmap> bg_arr=new ArrayList<>();
    Bitmap bg_bmp;
    /**
     * Only a working copy: the saved "bg_pos" value decides which tile is marked.
     */
    int bg_pos;
    SharedPreferences pref;
    SharedPreferences.Editor et;
    DisplayMetrics metrics;
    int screenwidth;
    int screenheight;

    public NBI_BG_Adapter(Context context, ArrayList<Bitmap> bg_arr)
    {
        this.context = context;
        this.bg_arr = bg_arr;

        // Read once here; each holder uses screenwidth/3 for its tiles, so a 1080 px wide screen
        // gives 360 px squares.
        metrics=context.getResources().getDisplayMetrics();
        screenwidth=metrics.widthPixels;
        screenheight=metrics.heightPixels;

        // Same file name the activity writes to, so both share the "bg" and "bg_pos" keys.
        pref=context.getSharedPreferences("VideoPath", Context.MODE_PRIVATE);
        et=pref.edit();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        ImageView img_bg;
        ImageView img_done;
        ImageView img_bg1;

        public MyViewHolder(View view)
        {
            super(view);

            img_bg=view.findViewById(R.id.img_bg);
            img_bg1=view.findViewById(R.id.img_bg1);
            img_done=view.findViewById(R.id.img_done);

            // The cast only works if img_bg sits inside a RelativeLayout in nbi_card_bg.
            RelativeLayout.LayoutParams params1=(RelativeLayout.LayoutParams)img_bg.getLayoutParams();
            params1.width=screenwidth/3;
            params1.height=screenwidth/3;
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            img_bg.setLayoutParams(params1);

            // img_bg1 gets the same centred square, but this adapter never sets an image on it.
            RelativeLayout.LayoutParams params2=(RelativeLayout.LayoutParams)img_bg1.getLayoutParams();
            params2.width=screenwidth/3;
            params2.height=screenwidth/3;
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            img_bg1.setLayoutParams(params2);
        }
    }

    @Override
    public NBI_BG_Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nbi_card_bg, parent, false);

        return new NBI_BG_Adapter.MyViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final NBI_BG_Adapter.MyViewHolder holder, final int position)
    {
        // Read on every bind so the mark follows the saved choice. With nothing saved, the default
        // 0 marks the first tile.
        bg_pos=pref.getInt("bg_pos",0);

        // Both branches are needed because a recycled holder keeps the visibility from its
        // previous position.
        if(bg_pos==position)
        {
            holder.img_done.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.img_done.setVisibility(View.GONE);
        }

        holder.img_bg.setImageBitmap(bg_arr.get(position));

        holder.img_bg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener keeps the position from bind time; the list never reorders here, so
                // it still points at the same bitmap.
                bg_pos=position;
                holder.img_done.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
                String bg=BitmapToString(bg_arr.get(position));
                et.putString("bg",bg);
                et.putInt("bg_pos",bg_pos);
                // commit writes synchronously, so the read just below already returns the new
                // index.
                et.commit();

                bg_pos=pref.getInt("bg_pos",0);

                if(bg_pos==position)
                {
                    holder.img_done.setVisibility(View.VISIBLE);
                }

                // Binds every row again: each one re-reads "bg_pos", which hides the mark on the
                // tile chosen before.
                notifyDataSetChanged();
            }
        });
    }

    public static String BitmapToString(Bitmap bitmap)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the 100 quality value has no effect. Base64.DEFAULT adds line breaks
        // to the encoded text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    @Override
    public int getItemCount()
    {
        // An empty list shows no tiles.
        return bg_arr.size();

    }
}
