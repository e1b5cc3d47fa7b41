/*
 * Runs a one-shot voice query. On first creation it launches the system speech recogniser.
 * onActivityResult then passes the best match to TextSearchActivity, or shows a toast when nothing
 * came back, and both paths end the activity.
 */
package ru.sylalio.library.view.activity.search;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Asks the system speech recogniser for a query and opens TextSearchActivity with the best match.
 * It has no layout of its own and finishes once the query is handed on.
 */
public class VoiceSearchActivity extends AppCompatActivity {

    /**
     * Identifies the recogniser's result among any others delivered to onActivityResult.
     */
    private static final int REQUEST_SPEECH = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the recogniser is already open; its result still arrives here.
        if (savedInstanceState != null) return;
        // The free-form model suits spoken product names, and the prompt is shown inside the
        // recogniser's UI.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Назовите товар");
        try {
            // Throws when no installed app handles speech recognition; the activity then toasts
            // and closes instead of staying blank.
            startActivityForResult(intent, REQUEST_SPEECH);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Голосовой поиск недоступен на этом устройстве", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to super and do not finish the activity.
        if (requestCode != REQUEST_SPEECH) return;
        // Matches come best first. Without any (nothing heard, or the recogniser was closed) the
        // user is told so.
        ArrayList<String> matches = data != null
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        if (resultCode == RESULT_OK && matches != null && !matches.isEmpty()) {
            Intent intent = new Intent(this, TextSearchActivity.class);
            // Only the top match is passed on; the other candidates are discarded.
            intent.putExtra(TextSearchActivity.PARAM_QUERY, matches.get(0));
            startActivity(intent);
        } else {
            Toast.makeText(this, "Ничего не распознано", Toast.LENGTH_LONG).show();
        }
        // Runs in both branches, so the layout-less activity never stays on screen.
        finish();
    }
}
