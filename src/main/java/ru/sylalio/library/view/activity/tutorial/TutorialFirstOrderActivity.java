/*
 * Shows the first-order tutorial screen without an action bar and hides the open-profile button
 * for authorized users. Next opens ProfileActivity and closes this screen, while close only
 * finishes it.
 */
package ru.sylalio.library.view.activity.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.base.BaseActivity;

public class TutorialFirstOrderActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_tutorial_first_order);

        // A user who is already authorized has no need for the button that leads to the profile.
        if (AuthPreferencesClient.getInstance().isUserAuthorized()) {
            findViewById(R.id.open_profile_button).setVisibility(View.GONE);
        }
    }

    public void nextClick(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
        // No transition animation; finishing keeps this screen out of the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    public void closeClick(View v) {
        finish();
    }
}
