/*
 * hear() opens the voice search and answers its ACTION_RECOGNIZE_SPEECH request, with RESULT_OK
 * and the given phrases or with RESULT_CANCELED when there are none. The first phrase then becomes
 * a text search query. With no phrases, a toast is shown and the voice screen closes.
 */
package ru.sylalio.library.view.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search by voice (library app): the system recogniser's answer, played by the test, becomes a text search. */
@RunWith(EaptekaTestRunner.class)
public class VoiceSearchActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    private void hear(String... matches) {
        Activity voice = host.start(new Intent(RuntimeEnvironment.getApplication(), VoiceSearchActivity.class));
        // The phrases go into an ArrayList extra under EXTRA_RESULTS; the intent is built even
        // when the list is empty.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
        shadowOf(voice).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                matches.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        host.settle();
    }

    @Test
    public void heardWordsBecomeTheTextSearchQuery() {
        hear("ибупрофен для детей", "ибупрофен дети");
        TextSearchActivity search = host.front(TextSearchActivity.class);
        RecyclerView list = search.findViewById(R.id.items_list);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Of the two phrases, only the first becomes the query, and it appears as the first text
        // on the search screen.
        assertEquals("ибупрофен для детей", AppHost.texts(search).get(0));
        assertTrue(AppHost.texts(search).contains("Ибупрофен суспензия для детей 100 мг/5 мл 100 мл"));
    }

    @Test
    public void nothingHeardSaysSoAndCloses() {
        hear();
        assertEquals("Ничего не распознано", ShadowToast.getTextOfLatestToast());
        // No activity is left in front after the voice screen closes.
        assertNull(host.front());
    }
}
