/*
 * Renders points of interest as gallery rows. Each row shows the point's first image loaded by
 * Glide, or a placeholder if there is none, plus the name and the distance from the current
 * location in kilometres or miles. Taps go to OnClickListener with the point and its bound
 * position. The adapter keeps the caller's list reference and counts items from it, so changes to
 * that list need matching notify calls.
 */
package com.quadedor.util.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quadedor.R;
import com.quadedor.data.PointOfInterest;
import com.quadedor.database.CityContentManager;
import com.quadedor.manager.LogManager;
import com.quadedor.manager.StyleManager;
import com.quadedor.manager.QuadedorLocationManager;
import com.quadedor.network.URLManager;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    ArrayList<PointOfInterest> pointOfInterests;
    OnClickListener listener;
    Context context;

    public GalleryAdapter(Context context, OnClickListener listener, ArrayList<PointOfInterest> pointOfInterests) {
        this.pointOfInterests = pointOfInterests;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_quadedor_gallery_point, parent, false);

        return new GalleryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, final int position) {

        try{

            // The catch covers the whole bind. A null anywhere leaves the row partly bound and is
            // only logged.
            final PointOfInterest pointOfInterest = pointOfInterests.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClickListener(pointOfInterest, position);
                }
            });

            ArrayList<String> imageNames = CityContentManager.getImagesByPointOfInterestId(String.valueOf(pointOfInterest.getId()), context);

            // The placeholder is set first so a recycled holder never shows the previous row's
            // image while the new one loads.
            holder.mainImageView.setImageResource(R.drawable.gallery_placeholder);
            if(imageNames.size() > 0) {
                String firstImageName = imageNames.get(0);
                Glide.with(context)
                        .load(URLManager.getInstance().getImage(context, firstImageName))
                        .thumbnail(0.5f)
                        .into(holder.mainImageView);
            } else {
                // Clearing cancels any Glide load still pending for this recycled view, so it
                // cannot later cover the placeholder.
                Glide.clear(holder.mainImageView);
                holder.mainImageView.setImageResource(R.drawable.gallery_placeholder);
            }

            holder.titleTextView.setText(pointOfInterest.getName());

            double distance = QuadedorLocationManager.getInstance().calculateDistanceToCurrentLocation(pointOfInterest.getLatitude(), pointOfInterest.getLongitude());

            String unit;
            String preferencesName = context.getResources().getString(R.string.app_preferences);
            SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            // Dividing by 1.609 treats the computed distance as kilometres. Any distanceUnit value
            // other than "miles" keeps kilometres.
            if(sharedPreferences.getString("distanceUnit", "km").equals("miles")) {
                distance = distance / 1.609;
                unit = context.getResources().getString(R.string.miles);

            } else {
                unit = context.getResources().getString(R.string.kilometers);
            }

            // The threshold applies after any conversion, so 1200 km is shown as 745 miles while
            // 1700 km is hidden. From 100 up the value is truncated, for example 150.7 becomes
            // "150". Below 100 it gets two decimals in the default locale, for example 12.345
            // becomes "12.35".
            if(distance >= 1000) {

                holder.distanceRelativeLayout.setVisibility(View.GONE);

            } else {

                holder.distanceRelativeLayout.setVisibility(View.VISIBLE);

                String formattedDistance = "";
                if(distance >= 100) {
                    formattedDistance = formattedDistance + (int)distance;
                } else {
                    formattedDistance = String.format("%.2f", distance);
                }
                formattedDistance = formattedDistance + " " + unit;

                StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, holder.distanceTextView);

                holder.distanceTextView.setText(formattedDistance);
            }
        } catch (NullPointerException e) {
            LogManager.e(LogManager.TAG.NULLPOINTER, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return pointOfInterests.size();
    }

    /**
     * This only notifies removal of positions 0 to getItemCount() - 1. The list itself is left
     * unchanged.
     */
    public void clearData() {

        notifyItemRangeRemoved(0, getItemCount());
    }

    /**
     * The insert range starts at position - 1 and spans the whole list size. For example, position
     * 5 with 20 items gives start 4 and count 20.
     */
    public void add(int position) {

        notifyItemRangeInserted(position-1, getItemCount());
    }

    public interface OnClickListener {
        void onItemClickListener(PointOfInterest pointOfInterest, int position);
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView mainImageView;
        public TextView titleTextView;
        public TextView distanceTextView;
        public RelativeLayout distanceRelativeLayout;

        /**
         * Views are looked up once per holder and reused across binds.
         */
        public GalleryViewHolder(View itemView) {
            super(itemView);

            mainImageView = (ImageView) itemView.findViewById(R.id.imageViewGalleryRowMain);
            titleTextView = (TextView) itemView.findViewById(R.id.textViewGalleryRowTitle);
            distanceTextView = (TextView) itemView.findViewById(R.id.textViewGalleryRowDistance);
            distanceRelativeLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutGalleryRowDistance);

            StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, titleTextView);
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.LTStd, titleTextView);
        }
    }
}
