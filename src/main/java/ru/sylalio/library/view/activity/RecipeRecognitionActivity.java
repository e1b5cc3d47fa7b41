/*
 * Shows the recipe recognition screen by inflating its layout into the drawer base container.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

/**
 * Экран распознавания рецепта
 */

public class RecipeRecognitionActivity extends BaseNavigationDrawerActivity {
    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout frame = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_recipe_recognition, frame, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the screen view through the EventsImpl singleton on every resume, not just once
        // per creation.
        EventsImpl.getInstance().trackScreen("RecipeRecognitionActivity");
    }
}
