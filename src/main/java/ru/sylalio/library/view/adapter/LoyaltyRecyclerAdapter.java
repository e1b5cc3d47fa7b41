/*
 * Lists loyalty tutorial steps, each with its 1-based step number on an optional colored circle, a
 * text and an optional image named by the step data. setData supplies the steps and the circle
 * color and returns the adapter for chaining. The context captured when a row is created is kept
 * in a field and later used to look up images by name.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyTutorial;

public class LoyaltyRecyclerAdapter extends RecyclerView.Adapter<LoyaltyRecyclerAdapter.ViewHolder> {

    private List<LoyaltyTutorial> tutorialList;
    private Context context;
    private String circleColor;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_loyalty_tutorial, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LoyaltyTutorial tutorial = tutorialList.get(position);

        // The number shown is the position plus one, so the first step reads "1".
        holder.number.setText(String.valueOf(position + 1));

        // A blank color string leaves the layout's default number background. Otherwise the value
        // is parsed by Color.parseColor, which throws IllegalArgumentException for strings it
        // cannot read.
        if (!circleColor.trim().isEmpty()) {
            ShapeDrawable sd = new ShapeDrawable(new OvalShape());
            sd.getPaint().setColor(Color.parseColor(circleColor));
            holder.number.setBackground(sd);
        }

        holder.text.setText(tutorial.getText());

        // The step's image file name is turned into a drawable resource name by dropping ".png"
        // and looked up in the app package. getIdentifier returns 0 when no such drawable exists,
        // and the image is then hidden.
        String imageResourceName = tutorial.getImage().replace(".png", "");
        int imageResource = context.getResources().getIdentifier(imageResourceName, "drawable", context.getPackageName());
        if (imageResource > 0) {
            holder.image.setImageResource(imageResource);
            holder.image.setScaleType(ImageView.ScaleType.FIT_START);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    /**
     * Doesn't notify on its own, so a caller changing data on an attached adapter must call
     * notifyDataSetChanged.
     */
    public LoyaltyRecyclerAdapter setData(List<LoyaltyTutorial> tutorialList, String circleColor) {
        this.tutorialList = tutorialList;
        this.circleColor = circleColor;
        return this;
    }

    @Override
    public int getItemCount() {
        return tutorialList == null ? 0 : tutorialList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView text;
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.number);
            text = itemView.findViewById(R.id.text);
            image = itemView.findViewById(R.id.image);
        }
    }
}
