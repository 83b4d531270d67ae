/*
 * Renders categories as rows that show an upper-cased name and an image read from a file in the
 * app's private files directory. Taps go to SubcategoryAdapterListener with the category and its
 * bound position. The caller's list is kept by reference.
 */
package com.quadedor.util.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.manager.StyleManager;

import java.io.File;
import java.util.ArrayList;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.SubcategoryViewHolder> {

    private ArrayList<Category> categories;
    private SubcategoryAdapterListener listener;
    private Context context;

    public SubcategoryAdapter(Context context, ArrayList<Category> categories, SubcategoryAdapterListener listener) {

        this.categories = categories;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public SubcategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_subcategory_big, parent, false);

        return new SubcategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SubcategoryViewHolder holder, final int position) {

        final Category category = categories.get(position);

        // toUpperCase uses the default locale, so the result can differ between device languages.
        holder.titleTextView.setText(category.getName().toUpperCase());

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClickListener(category, position);
            }
        });

        // If the files directory is null the path is empty. decodeFile returns null for an empty,
        // missing or undecodable path, and setImageBitmap(null) leaves the row with no image.
        File file = context.getFilesDir();
        String imagePath = file == null? "":file.getAbsolutePath() + "/" + category.getImageName();
        // The file is decoded at full size on every bind, with no cache between binds.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        holder.mainImageView.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface SubcategoryAdapterListener {

        void onItemClickListener(Category category, int position);
    }

    public class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        public ImageView mainImageView;
        public TextView titleTextView;

        public SubcategoryViewHolder(View itemView) {
            super(itemView);

            mainImageView = (ImageView) itemView.findViewById(R.id.imageViewSubcategoryMain);
            titleTextView = (TextView) itemView.findViewById(R.id.textViewSubcategoryTitle);

            // The font is applied once when the holder is created, not on each bind.
            StyleManager.getInstance().setFont(StyleManager.TypefacesType.REGULAR, titleTextView);
        }

        /**
         * This lets the adapter attach a tap handler to the whole row.
         */
        public void setOnClickListener(View.OnClickListener onClickListener) {

            itemView.setOnClickListener(onClickListener);
        }
    }
}
