/*
 * Shows a row of five star images and fills them for an integer rating. The constructor inflates
 * the star layout into this view and keeps the five stars in order. After that, setRating redraws
 * every star on each call.
 */
package ru.sylalio.library.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.sylalio.library.R;

public class CustomRatingBar extends LinearLayout {

    private ArrayList<ImageView> stars = new ArrayList<>();

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_custom_ratingbar, this, true);
        stars.add((ImageView) view.findViewById(R.id.star_1));
        stars.add((ImageView) view.findViewById(R.id.star_2));
        stars.add((ImageView) view.findViewById(R.id.star_3));
        stars.add((ImageView) view.findViewById(R.id.star_4));
        stars.add((ImageView) view.findViewById(R.id.star_5));
    }

    /**
     * All stars are reset to empty first, so a lower rating clears stars left full by an earlier
     * call. Then the first rate stars are filled, capped at the list size. For example, 3 fills
     * stars one to three, 9 fills all five, and 0 or a negative value leaves all empty.
     */
    public void setRating(int rate) {
        for (ImageView img : stars) img.setImageResource(R.drawable.ic_star_empty_vector);
        for (int i = 0; i < rate && i < stars.size(); i++) stars.get(i).setImageResource(R.drawable.ic_star_full_vector);
    }
}
