/*
 * Shows the support contacts for the user's stored region and routes taps to actions: dialing,
 * adding a contact to the address book, opening two social pages, or moving to the callback and
 * feedback screens. onCreate inflates the layout into the drawer base's container and fills
 * phoneSupport through displaySupportPhone, and phoneClick and addToAddresbookClick then use that
 * field.
 */
package ru.sylalio.library.view.activity.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.native_classes.Region;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class ContactsActivity extends BaseNavigationDrawerActivity {

    private static final String FACEBOOK_URL = "https://www.facebook.com/eApteka.ru/?utm_source=App&utm_medium=link&utm_campaign=app";
    private static final String ODNOKLASSNIKI_URL = "https://ok.ru/group/53887030657132?utm_source=app&utm_medium=link&utm_campaign=app";

    private TextView contactPhone;
    /**
     * Raw support number used for dialing and for contact insertion, set together with the
     * displayed text. It stays null when no region matches the stored code.
     */
    private String phoneSupport;


    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_contacts, activityContainer, true);

        contactPhone = (TextView) findViewById(R.id.contact_phone);
        ImageView facebookImage = (ImageView) findViewById(R.id.facebook_image);
        ImageView odnoklassnikiImage = (ImageView) findViewById(R.id.odnoklassniki_image);

        // ACTION_VIEW with an https URI lets the system choose a browser or a matching app to
        // handle the link.
        facebookImage.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL))));
        odnoklassnikiImage.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ODNOKLASSNIKI_URL))));
        displaySupportPhone();
    }

    /**
     * Scans the constant region list for the stored region code. On a match, the display form goes
     * into the TextView and the raw form into phoneSupport. The loop never breaks, so with
     * duplicate ids the last match wins.
     */
    private void displaySupportPhone() {
        int regionId = PreferencesFactory.getDefaultPreferences(this).getRegionCode();
        Region[] regions = Constants.getRegions();

        for (int i = 0; i < regions.length; i++) {
            if (regions[i].getRegionId() == regionId) {
                if (regions[i] != null) {
                    String phoneSupportDisplay = regions[i].getPhoneSupportDisplay();
                    contactPhone.setText(phoneSupportDisplay);
                    phoneSupport = regions[i].getPhoneSupport();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationView.getMenu()
                .findItem(R.id.nav_contacts_or_piluli_send_email).setChecked(true);
        EventsImpl.getInstance().trackScreen("ContactsActivity");
    }

    /**
     * Both screen-navigation handlers use the same slide transition as the other contact screens.
     */
    public void callbackClick(View view) {
        startActivity(new Intent(this, CallbackActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    public void phoneClick(View view) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. Uri.fromParts encodes the number, so characters like + survive.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneSupport, null)));
    }

    public void addToAddresbookClick(View view) {

        // Opens the system new-contact editor prefilled with a fixed display name and the region's
        // support number; the user still confirms the save there.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "ЕАПТЕКА.RU");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneSupport);
        startActivity(intent);

    }

    public void feedbackClick(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }
}
